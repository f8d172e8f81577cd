package ifs.fnd.base;

/**
 *   This exception is thrown when a user name or password is invalid.
 *
 */

public class InvalidUsernamePasswordException extends SystemException
{
   /**
    * Takes exactly one translation parameter, passed with the cause to SystemException.
    */
   public InvalidUsernamePasswordException(Throwable cause, FndTranslatableText msg, String param)
   {
      super(cause, msg, param);
   }

   public InvalidUsernamePasswordException(Throwable cause, String msg, String param)
   {
      super(cause, msg, param);
   }
}
