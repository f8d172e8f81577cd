package ifs.fnd.buffer;

import ifs.fnd.record.serialization.FndAutoString;

/**
 * A growable text to which strings are appended, kept in an FndAutoString: a null string appends
 * nothing. Not thread safe.
 */
public class AutoString
{
   private final FndAutoString text = new FndAutoString();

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
