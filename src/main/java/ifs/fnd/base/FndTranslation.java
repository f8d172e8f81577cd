package ifs.fnd.base;

import ifs.fnd.util.Str;

public final class FndTranslation
{
   private FndTranslation()
   {
   }

   /**
    * Unlike translateMessage, ORA- texts are not skipped, and the key needs at least one
    * character. "ORA-1: x" gives "ORA-1", while ":x" gives NOKEY.
    */
   public static String getTextId(String text)
   {
      if (text == null)
         return "NOKEY";

      int pos  = text.indexOf(": ");
      int pos2 = text.indexOf(' ');

      // if there is no ": " before the first space, we try with ":"
      if (pos < 0 || pos > pos2)
         pos = text.indexOf(':');

      // we make sure the expected message key is on the left hand side of the ":"
      if (pos >= 1 && pos2 >= pos)
         return text.substring(0, pos);
      else
         return "NOKEY";
   }

   public static String translate(String text, String... params)
   {
      // convert to a Object array.
      Object[] values = params == null ? null : new Object[params.length];
      if (params != null)
      {
         // The String[] is copied into an Object[] for the Object varargs; a null params stays
         // null.
         System.arraycopy(params, 0, values, 0, params.length);
      }
      return FndTranslation.translateMessage(text, values);
   }

   /**
      In the case of a plain text error message, translation is one way to format a message.

      The following (localizable) format is used: <translation id>: <text>

      Parameters are applied to the message text with the format &1..&9.

      ORA messages are not handled this way; the whole text is formatted.
   */
   private static String translateMessage(String text, Object... params)
   {
      if (text == null)
         return null;

      int pos  = text.indexOf(": ");
      int pos2 = text.indexOf(' ');

      // if there is no ": " before the first space, we try with ":"
      if (pos < 0 || pos > pos2)
         pos = text.indexOf(':');

      // we make sure the expected message key is on the left hand side of the ":", but we make sure to ignore ORA messages
      if (pos >= 0 && pos2 >= pos && !text.startsWith("ORA-") && !text.startsWith("["))
      {
         // Skips the space of ": " so the formatted text does not start with it.
         if (text.charAt(pos + 1) == ' ')
            pos += 1;
         return Str.formatMessage(text.substring(pos + 1), true, params);
      }
      else
      {
         return Str.formatMessage(text, true, params);
      }
   }
}
