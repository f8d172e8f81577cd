package ifs.fnd.buffer;

/**
 * One entry of a Buffer: a name, a type marker, a status and a value. The value is a text (which
 * may be null) or a nested Buffer. Name, type and status may be null.
 */
public class Item
{
   private final String name;
   private final String type;
   private final String status;
   private Object value;

   /**
    * Creates an item with a text value.
    * @param name   the item name, or null
    * @param type   the type marker, e.g. "T" or "LPT", or null
    * @param status the status, or null
    * @param value  the value, or null
    */
   public Item(String name, String type, String status, String value)
   {
      this(name, type, status, (Object)value);
   }

   /**
    * The value is a String, a Buffer or null.
    */
   Item(String name, String type, String status, Object value)
   {
      this.name = name;
      this.type = type;
      this.status = status;
      this.value = value;
   }

   public String getName()
   {
      return name;
   }

   public String getType()
   {
      return type;
   }

   public String getStatus()
   {
      return status;
   }

   /**
    * Returns the text value, or null if the value is null or a nested buffer.
    */
   public String getString()
   {
      return value instanceof String ? (String)value : null;
   }

   /**
    * Returns the nested buffer, or null if the value is a text or null.
    */
   public Buffer getBuffer()
   {
      return value instanceof Buffer ? (Buffer)value : null;
   }

   /**
    * Replaces the value (also a nested buffer) with the given text.
    */
   public void setValue(String value)
   {
      this.value = value;
   }
}
