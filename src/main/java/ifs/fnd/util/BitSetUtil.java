package ifs.fnd.util;

import java.util.BitSet;

/**
 * Conversions between byte arrays and bit sets. Bit i is bit (i % 8) of byte (i / 8), so bit 7
 * is the value 0x80 in the first byte.
 */
public final class BitSetUtil
{
   private BitSetUtil()
   {
   }

   /**
    * Returns the bit set whose set bits are those of the given bytes.
    */
   public static BitSet toBitSet(byte[] bytes)
   {
      return BitSet.valueOf(bytes);
   }
}
