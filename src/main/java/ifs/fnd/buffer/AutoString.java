package ifs.fnd.buffer;

/**
 * A growable text to which strings are appended. A null string appends nothing. Not thread safe.
 */
public class AutoString
{
   private final StringBuilder text = new StringBuilder();

   /**
    * Creates an empty text.
    */
   public AutoString()
   {
   }

   /**
    * Appends the string.
    */
   public AutoString append(String str)
   {
      if (str != null)
         text.append(str);
      return this;
   }

   /**
    * Appends the strings in order.
    */
   public AutoString append(String... strs)
   {
      for (String str : strs)
         append(str);
      return this;
   }

   public String toString()
   {
      return text.toString();
   }
}
