package ifs.fnd.buffer;

import ifs.fnd.base.IfsRuntimeException;

import java.io.IOException;
import java.io.Writer;

/**
 * Helpers for length-prefixed values (the LPTEXT capability). A length prefix is one ASCII
 * character '0'+n, the number n (1 to 10) of decimal digits that follow, and then the digits of the
 * length. For example 42 is written "242" and 0 is written "10". Nothing separates the prefix
 * from the value bytes. Since the prefix is ASCII, its size in chars and in UTF-8 bytes is the
 * same, and it depends on the length alone.
 */
public final class BufferUtil
{
   private BufferUtil()
   {
   }

   /**
    * Writes the prefix for the given byte count as chars.
    */
   public static void writeLengthPrefix(Writer out, int length) throws IOException
   {
      String digits = Integer.toString(length);
      out.write('0' + digits.length());
      out.write(digits);
   }

   /**
    * Reads the prefix that starts at pos and returns the length it holds.
    * @throws IfsRuntimeException if the bytes at pos are not a length prefix
    */
   public static int readLengthPrefix(byte[] buf, int pos)
   {
      int n = buf[pos] - '0';
      if (n < 1 || n > 10 || pos + n >= buf.length)
         throw new IfsRuntimeException("LPPREFIX:Invalid length prefix at position &1", String.valueOf(pos));
      int length = 0;
      for (int i = pos + 1; i <= pos + n; i++)
      {
         int digit = buf[i] - '0';
         if (digit < 0 || digit > 9)
            throw new IfsRuntimeException("LPPREFIX:Invalid length prefix at position &1", String.valueOf(pos));
         length = length * 10 + digit;
      }
      return length;
   }

   /**
    * Returns the number of bytes the prefix for the given length takes.
    */
   public static int getPrefixSize(int length)
   {
      return 1 + Integer.toString(length).length();
   }
}
