package ifs.fnd.buffer;

/**
 * An ordered list of items. An item holds a text value or a nested buffer, so a buffer can carry a
 * whole tree. Item names need not be unique; look-ups by name find the first item with that name.
 *
 * @see StandardBuffer
 * @see ExtendedBufferFormatter
 */
public interface Buffer
{
   /**
    * Appends an item at the end of this buffer.
    */
   void addItem(Item item);

   /**
    * Appends an item with the given name and text value, without type and status.
    */
   void addItem(String name, String value);

   /**
    * Appends an item with the given name whose value is the given nested buffer.
    */
   void addItem(String name, Buffer buffer);

   /**
    * Returns the nested buffer of the first item with the given name, or null if that item holds
    * a text value.
    * @throws ItemNotFoundException if no item has that name
    */
   Buffer getBuffer(String name) throws ItemNotFoundException;

   /**
    * Returns the position (from 0) of the first item with the given name, or -1 if there is none.
    */
   int getItemPosition(String name);

   /**
    * Returns an iterator over the items, in order.
    */
   BufferIterator iterator();

   /**
    * Removes all items.
    */
   void clear();
}
