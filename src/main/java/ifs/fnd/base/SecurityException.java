/*
 * Security failures raised as IfsException under the fixed error code SECURITY. Constructors take
 * a translatable text or a plain message string, an optional cause, and parameters substituted
 * into the message.
 */
package ifs.fnd.base;

public class SecurityException extends IfsException {
   public SecurityException(FndTranslatableText msg, String... params) {
      super("SECURITY", msg, params);
   }

   public SecurityException(Throwable cause, FndTranslatableText msg, String... params) {
      super(cause, "SECURITY", msg, params);
   }

   public SecurityException(String msg, String... params) {
      super("SECURITY", msg, params);
   }

   public SecurityException(Throwable cause, String msg, String... params) {
      super(cause, "SECURITY", msg, params);
   }
}
