package ifs.fnd.buffer;

/**
 * Thrown when a buffer has no item with the requested name.
 */
public class ItemNotFoundException extends Exception
{
   private static final long serialVersionUID = 1L;

   /**
    * @param name the name that was looked for
    */
   public ItemNotFoundException(String name)
   {
      super("Item '" + name + "' not found in buffer");
   }
}
