package ifs.fnd.buffer;

/**
 * Static helpers for buffers.
 */
public final class Buffers
{
   private Buffers()
   {
   }

   /**
    * Lists the items of a buffer, one a line: "name/status (type) = value", where status and type
    * are left out when they are null and a null value shows as "Null". An item holding a buffer
    * ends with ':' and its items follow, indented by three more spaces. There is no newline after
    * the last line.
    */
   public static String listToString(Buffer buffer)
   {
      StringBuilder out = new StringBuilder();
      list(buffer, "", out);
      return out.toString();
   }

   private static void list(Buffer buffer, String indent, StringBuilder out)
   {
      BufferIterator itr = buffer.iterator();
      while (itr.hasNext())
      {
         Item item = itr.next();
         if (out.length() > 0)
            out.append('\n');
         out.append(indent);
         if (item.getName() != null)
            out.append(item.getName());
         if (item.getStatus() != null)
            out.append('/').append(item.getStatus());
         if (item.getType() != null)
            out.append(" (").append(item.getType()).append(')');
         Buffer sub = item.getBuffer();
         if (sub != null)
         {
            out.append(':');
            list(sub, indent + "   ", out);
         }
         else
            out.append(" = ").append(item.getString() == null ? "Null" : item.getString());
      }
   }
}
