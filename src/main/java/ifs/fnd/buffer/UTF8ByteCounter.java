package ifs.fnd.buffer;

/**
 * Counts the bytes of a text in UTF-8 without encoding it.
 */
public final class UTF8ByteCounter
{
   /**
    * The direction of the count.
    */
   public enum Type
   {
      /**
       * The number of bytes a Java String takes when written by an UTF-8 OutputStreamWriter.
       */
      STRING_TO_UTF8
   }

   private UTF8ByteCounter()
   {
   }

   /**
    * Returns the number of UTF-8 bytes for the given text. A surrogate pair counts as 4 bytes. A
    * lone surrogate counts as 1, because the Java encoder writes it as '?'.
    */
   public static int count(String s, Type type)
   {
      int count = 0;
      int len = s.length();
      for (int i = 0; i < len; i++)
      {
         char ch = s.charAt(i);
         if (ch < 0x80)
            count++;
         else if (ch < 0x800)
            count += 2;
         else if (Character.isHighSurrogate(ch) && i + 1 < len && Character.isLowSurrogate(s.charAt(i + 1)))
         {
            count += 4;
            i++;
         }
         else if (Character.isSurrogate(ch))
            count++;
         else
            count += 3;
      }
      return count;
   }
}
