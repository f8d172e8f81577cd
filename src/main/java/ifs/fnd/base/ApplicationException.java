package ifs.fnd.base;

/**
 The ApplicationException is the base class for all exceptions that are created and throws from
 IFS packages. This exception type can also be used for custom implementation. Translated
 text and translation parameter values can be provided when creating the exception.
 */
public class ApplicationException extends IfsException
{

   /**
    * Every constructor tags the exception APPLICATION_ERROR. Subclasses may overwrite the
    * protected error field afterwards, as DatabaseException does.
    */
   public ApplicationException(FndTranslatableText msg, String... params)
   {
      super(APPLICATION_ERROR, msg, params);
   }

   public ApplicationException(Throwable cause, FndTranslatableText msg, String... params)
   {
      super(cause, APPLICATION_ERROR, msg, params);
   }

   /**
    * String messages keep params for getMessage to format; translatable messages are formatted
    * immediately.
    */
   public ApplicationException(String msg, String... params)
   {
      super(APPLICATION_ERROR, msg, params);
   }

   public ApplicationException(Throwable cause, String msg, String... params)
   {
      super(cause, APPLICATION_ERROR, msg, params);
   }

}
