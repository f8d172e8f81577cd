package ifs.fnd.service;

/**
 * Base class of checked framework exceptions that carry a ready formatted message.
 */
public class FndException extends Exception
{
   private static final long serialVersionUID = 1L;

   public FndException(String message)
   {
      super(message);
   }
}
