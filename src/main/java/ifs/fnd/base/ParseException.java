/*
 * Parse failures raised as IfsException under the fixed error code PARSE_ERROR. Each constructor
 * takes a translatable text or a plain message, an optional cause, and parameters for the message.
 */
package ifs.fnd.base;

public class ParseException extends IfsException {
   public ParseException(FndTranslatableText msg, String... params) {
      super("PARSE_ERROR", msg, params);
   }

   public ParseException(Throwable cause, FndTranslatableText msg, String... params) {
      super(cause, "PARSE_ERROR", msg, params);
   }

   public ParseException(String msg, String... params) {
      super("PARSE_ERROR", msg, params);
   }

   public ParseException(Throwable cause, String msg, String... params) {
      super(cause, "PARSE_ERROR", msg, params);
   }
}
