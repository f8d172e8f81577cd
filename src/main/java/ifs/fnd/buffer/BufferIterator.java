package ifs.fnd.buffer;

/**
 * Iterates over the items of a buffer, in order.
 */
public interface BufferIterator
{
   /**
    * Returns true if there is another item.
    */
   boolean hasNext();

   /**
    * Returns the next item.
    * @throws java.util.NoSuchElementException if there is none
    */
   Item next();
}
