/*
 * Implements Buffer over an ArrayList. Items stay in the order they were added and duplicate names
 * are allowed. Look-ups scan from the start, so getItemPosition and getBuffer both resolve to the
 * first item with a name.
 */
package ifs.fnd.buffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A Buffer that keeps its items in a list.
 */
public class StandardBuffer implements Buffer
{
   private final List<Item> items = new ArrayList<>();

   /**
    * Creates an empty buffer.
    */
   public StandardBuffer()
   {
   }

   public void addItem(Item item)
   {
      items.add(item);
   }

   public void addItem(String name, String value)
   {
      items.add(new Item(name, null, null, value));
   }

   public void addItem(String name, Buffer buffer)
   {
      // The Object cast stores the buffer as a nested value, which getBuffer returns and getString
      // reports as null.
      items.add(new Item(name, null, null, (Object)buffer));
   }

   public Buffer getBuffer(String name) throws ItemNotFoundException
   {
      int pos = getItemPosition(name);
      if (pos < 0)
         throw new ItemNotFoundException(name);
      // An item found by name that holds text returns null here. Only a name that is missing
      // throws.
      return items.get(pos).getBuffer();
   }

   /**
    * Names are compared exactly. A null name matches an item without a name.
    */
   public int getItemPosition(String name)
   {
      for (int i = 0; i < items.size(); i++)
      {
         String itemName = items.get(i).getName();
         if (name == null ? itemName == null : name.equals(itemName))
            return i;
      }
      return -1;
   }

   public BufferIterator iterator()
   {
      // The iterator is a live view of the list, so adding or clearing items while iterating makes
      // ArrayList's next throw ConcurrentModificationException.
      final Iterator<Item> itr = items.iterator();
      return new BufferIterator()
      {
         public boolean hasNext()
         {
            return itr.hasNext();
         }

         public Item next()
         {
            return itr.next();
         }
      };
   }

   public void clear()
   {
      items.clear();
   }
}
