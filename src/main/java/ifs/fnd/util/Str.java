package ifs.fnd.util;

import java.nio.charset.StandardCharsets;

/**
 * String helpers used all over the framework: emptiness tests, replacing,
 * byte-to-text conversion for logging and formatting of messages with
 * <code>&amp;1..&amp;n</code> placeholders.
 */
public final class Str
{
   private Str()
   {
   }

   /**
    * Returns true if the string is null or has length zero. Blanks are not trimmed.
    */
   public static boolean isEmpty(String str)
   {
      return str == null || str.length() == 0;
   }

   /**
    * Returns value, or defaultValue if value is null.
    */
   public static String nvl(String value, String defaultValue)
   {
      return value == null ? defaultValue : value;
   }

   /**
    * Replaces every occurrence of the literal text <code>from</code> in <code>text</code> with
    * <code>to</code>. The inserted text is not scanned again. A null text gives null.
    */
   public static String replace(String text, String from, String to)
   {
      return text == null ? null : text.replace(from, to);
   }

   /**
    * Converts bytes to a string for logging: each byte becomes the character with the same code
    * (ISO-8859-1), so no byte is lost, whatever the data.
    */
   public static String bytesToString(byte[] data)
   {
      return new String(data, StandardCharsets.ISO_8859_1);
   }

   /**
    * Decodes UTF-8 encoded bytes.
    */
   public static String bytesUtf8ToString(byte[] data)
   {
      return new String(data, StandardCharsets.UTF_8);
   }

   /**
    * Formats a message by replacing the placeholders <code>&amp;1</code>..<code>&amp;n</code> with
    * the corresponding parameters (<code>&amp;1</code> is params[0]). A placeholder is an
    * ampersand followed by all the digits after it, so <code>&amp;10</code> is the tenth parameter.
    * A placeholder without a parameter, like <code>&amp;3</code> with two parameters, stays as it is.
    * Inserted values are not scanned again.
    * @param text the message text; null gives null
    * @param nullAsEmpty if true a null parameter removes its placeholder, otherwise it is shown as "null"
    * @param params the parameters; null is the same as none
    * @return the formatted text
    */
   public static String formatMessage(String text, boolean nullAsEmpty, Object... params)
   {
      if (text == null || params == null || params.length == 0 || text.indexOf('&') < 0)
         return text;

      int len = text.length();
      StringBuilder buf = new StringBuilder(len + 16 * params.length);
      int i = 0;
      while (i < len)
      {
         char ch = text.charAt(i);
         int end = i + 1;
         while (ch == '&' && end < len && Character.isDigit(text.charAt(end)))
            end++;

         int nr = end > i + 1 ? parseIndex(text, i + 1, end) : 0;
         if (nr >= 1 && nr <= params.length)
         {
            Object value = params[nr - 1];
            if (value != null || !nullAsEmpty)
               buf.append(value);
            i = end;
         }
         else
         {
            buf.append(text, i, end);
            i = end;
         }
      }
      return buf.toString();
   }

   /**
    * Parses the digits text[start..end) as a parameter number; too many digits give 0.
    */
   private static int parseIndex(String text, int start, int end)
   {
      if (end - start > 9)
         return 0;
      return Integer.parseInt(text.substring(start, end));
   }
}
