package ifs.fnd.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of attributes formatted as one text, used to pass structured
 * values (like F1_CONTEXT and APP_CONTEXT) to the database as one string.
 *
 * <p>The formatted text is one line per item: the header as <code>!HEADER</code>
 * followed by one line <code>$NAME=value</code> per attribute, in the order added.
 * A message without header starts directly with its attributes.
 */
public class Message
{
   private String header;

   private final List<String[]> attributes = new ArrayList<>();

   /**
    * Creates an empty message without header.
    */
   public Message()
   {
   }

   /**
    * Sets the header (the name) of this message.
    */
   public void setHeader(String header)
   {
      this.header = header;
   }

   /**
    * Adds an attribute. A null value is formatted as an empty value.
    */
   public void addAttribute(String name, String value)
   {
      attributes.add(new String[] {name, value});
   }

   /**
    * Returns the formatted text of this message.
    */
   public String format()
   {
      StringBuilder buf = new StringBuilder();
      if (header != null)
         buf.append('!').append(header).append('\n');
      for (String[] attr : attributes)
      {
         buf.append('$').append(attr[0]).append('=');
         if (attr[1] != null)
            buf.append(attr[1]);
         buf.append('\n');
      }
      return buf.toString();
   }
}
