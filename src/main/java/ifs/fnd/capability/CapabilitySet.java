package ifs.fnd.capability;

import ifs.fnd.util.BitSetUtil;

import java.util.AbstractSet;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.Iterator;

/**
 * A set of capabilities of one enum type. The set converts to and from a bit set,
 * where bit i stands for the capability with bit index i.
 * @param <T> the capability enum type
 */
public final class CapabilitySet<T extends Enum<T> & Capability<T>> extends AbstractSet<T>
{
   private final EnumSet<T> set;

   private CapabilitySet(Class<T> type)
   {
      set = EnumSet.noneOf(type);
   }

   /**
    * Creates an empty set.
    * @param type the capability enum class
    */
   public static <T extends Enum<T> & Capability<T>> CapabilitySet<T> noneOf(Class<T> type)
   {
      return new CapabilitySet<T>(type);
   }

   /**
    * Creates a set holding the capabilities whose bits are set in the bit set.
    * Bits that no capability uses are ignored.
    * @param bits the bit set
    * @param type the capability enum class
    */
   public static <T extends Enum<T> & Capability<T>> CapabilitySet<T> fromBitSet(BitSet bits, Class<T> type)
   {
      CapabilitySet<T> result = new CapabilitySet<T>(type);
      T[] constants = type.getEnumConstants();
      if (constants.length == 0)
         return result;
      for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1))
      {
         T c = constants[0].lookup(i);
         if (c != null)
            result.set.add(c.getEnum());
      }
      return result;
   }

   /**
    * Creates a set from a byte array in which bit i stands for the capability with bit index i.
    * @param array the bits, as read by BitSetUtil.toBitSet
    * @param type the capability enum class
    */
   public static <T extends Enum<T> & Capability<T>> CapabilitySet<T> fromByteArray(byte[] array, Class<T> type)
   {
      return fromBitSet(BitSetUtil.toBitSet(array), type);
   }

   @Override
   public boolean add(T capability)
   {
      return set.add(capability);
   }

   @Override
   public boolean contains(Object o)
   {
      return set.contains(o);
   }

   @Override
   public Iterator<T> iterator()
   {
      return set.iterator();
   }

   @Override
   public int size()
   {
      return set.size();
   }
}
