package ifs.fnd.base;

/**
   An IfsRuntimeException is the base class for JSF runtime exceptions
   which can be mapped to an FndTranslatableText.

   This Ifs runtime exception has a FndTranslatableText description which
   can easily be translated by the framework.
   
   NOTE: When created with a String message, at most five translation
   parameters are kept.
   
   This exception is used internally by JSF.

*/

public class IfsRuntimeException extends RuntimeException
{
   private String param1;
   private String param2;
   private String param3;
   private String param4;
   private String param5;
   
   /**
    * The message is translated here. params are not stored, so getMessage passes five nulls.
    */
   public IfsRuntimeException(Throwable cause, FndTranslatableText msg, String... params)
   {
      super((msg != null) ? msg.translate(params) : null);
      // Skipping a null cause leaves initCause free to be called later.
      if (cause != null)
         initCause(cause);
   }

   public IfsRuntimeException(FndTranslatableText msg, String... params)   
   {
      this(null,msg,params);
   }

   public IfsRuntimeException(Throwable cause, String msg, String... params)
   {
      super(msg);
      // Cases fall through, so three params set param3, param2 and param1. Params after the fifth
      // are dropped.
      switch (Math.min(params.length, 5))
      {
         case 5: param5 = params[4];
         case 4: param4 = params[3];
         case 3: param3 = params[2];
         case 2: param2 = params[1];                 
         case 1: param1 = params[0];
                 break;
         default: param1 = null; param2 = null; param3 = null; param4 = null; param5 = null;
                 break;
      }
      if (cause != null)
         initCause(cause);
   }

   public IfsRuntimeException(String msg, String... params)
   {
      this(null,msg,params);
   }

   @Override
   public String getMessage()
   {
      // Always passes five params; unset ones are null.
      return FndTranslation.translate(super.getMessage(), param1, param2, param3, param4, param5);
   }   
}
