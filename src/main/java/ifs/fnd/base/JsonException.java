/*
 * Checked exception of type JSON_ERROR, built from a translatable text or a plain message, with or
 * without a chained cause.
 */
package ifs.fnd.base;

/**
 Exception class used internally by JSON framework.
 */

public class JsonException extends IfsException
{
   /**
    * The text is translated and its &1..&n markers are filled from params at construction, so
    * getMessage returns it as is.
    */
   public JsonException(FndTranslatableText msg, String... params)
   {
      super(JSON_ERROR, msg, params);
   }

   public JsonException(Throwable cause, FndTranslatableText msg, String... params)
   {
      super(cause, JSON_ERROR, msg, params);
   }
   
   public JsonException(String msg, String... params)
   {
      super(JSON_ERROR, msg, params);
   }

   public JsonException(Throwable cause, String msg, String... params)
   {
      super(cause, JSON_ERROR, msg, params);
   }
}
