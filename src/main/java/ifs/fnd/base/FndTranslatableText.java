package ifs.fnd.base;

/**
   A text with an optional translation id and package, translated through the current context.
*/
public final class FndTranslatableText
{
   private final String id;
   private final String pkg;
   private final String text;

   public FndTranslatableText(String id, String text, String pkg)
   {
      this.id   = id;
      this.pkg  = pkg;
      this.text = text;
   }

   /**
    * Splits "KEY: text" or "KEY:text" into id and text. The key must contain no space, and texts
    * starting with "ORA-" or "[" stay whole. pkg is always null here, so such a text is never
    * looked up for translation.
    */
   FndTranslatableText(String msg)
   {
      pkg = null;

      if (msg != null)
      {
         int pos  = msg.indexOf(": ");
         int pos2 = msg.indexOf(' ');

         // if there is no ": " before the first space, we try with ":"
         if (pos < 0 || pos > pos2)
            pos = msg.indexOf(':');
         
         // we make sure the expected message key is on the left hand side of the ":", but we make sure to ignore ORA messages
         if (pos >= 0 && pos2 >= pos && !msg.startsWith("ORA-") && !msg.startsWith("["))
         {
            // Skips the space of ": " so the text does not start with it.
            if (msg.charAt(pos + 1) == ' ')
               pos += 1;
            this.text = msg.substring(pos + 1);
            this.id   = msg.substring(0, pos);
         }
         else
         {
            this.text = msg;
            this.id   = null;
         }
      }
      else
      {
         this.text = null;
         this.id   = null;
      }
   }

   /**
      Format this text message with the &1..&n:th parameters
      if the text contains this format marking.
   */
   public String translate(String... params)
   {
      return formatText(getTranslatedText(), params);
   }

   /**
      Format this text message with the &1..&n:th parameters
      if the text contains this format marking.
   */
   private static String formatText(String text, String[] params)
   {
      if (text == null)
         return null;

      StringBuilder message = new StringBuilder(text);
      // params must not be null; an empty array returns the text unchanged.
      for (int i=0; i<params.length; i++)
      {
         int index =0;
         String ph = "&" + (i + 1); // the placeholder value "&1", "&2", ...etc

         // Scanning resumes after the inserted value, so a value containing its own placeholder is
         // not replaced again. Later placeholders inside it still are.
         while ((index = indexOf(message, ph, index)) != -1)
         {
            // skip a match that is the start of a longer placeholder, e.g. "&1" inside "&10"
            int end = index + ph.length();
            if (end < message.length() && Character.isDigit(message.charAt(end))
                && (i + 1) * 10 + (message.charAt(end) - '0') <= params.length)
            {
               index = end;
               continue;
            }
            // if the parameter is null, we just delete the placeholder
            if (params[i] != null)
            {
               message.replace(index, index + ph.length(), params[i]);
               index += params[i].length();
            }
            else
            {
               message.delete(index, index + ph.length());
            }
         }
      }

      return message.toString();
   }


   /**
    * s must be non-empty. Returns -1 as soon as a partial match runs past the end of buf.
    */
   private static int indexOf(StringBuilder buf, String s, int fromIndex)
   {
      for (int i=fromIndex; i < buf.length(); i++)
         if (buf.charAt(i) == s.charAt(0))
         {
            boolean found = true;

            for (int j=1; j < s.length(); j++)
            {
               if (i + j >= buf.length())
                  return -1;

               if (buf.charAt(i + j) != s.charAt(j))
                  found = false;
            }

            if (found)
               return i;
         }

      return -1;
   }


   private String getTranslatedText()
   {
      // Looked up only when id, pkg and text are all set. The key is pkg + ":" + id.
      return (id != null && pkg != null && text != null) ?
              FndContext.getCurrentContext().getTranslatedText(pkg + ":" + id, text) : // translatable text
              text;                                                                 // text only
   }
}
