/*
 * System-level failures raised as IfsException under the fixed error code SYS_ERROR. Each
 * constructor takes a translatable text or a message string, an optional cause and message
 * parameters.
 */
package ifs.fnd.base;

public class SystemException extends IfsException {
   public SystemException(FndTranslatableText msg, String... params) {
      super("SYS_ERROR", msg, params);
   }

   public SystemException(Throwable cause, FndTranslatableText msg, String... params) {
      super(cause, "SYS_ERROR", msg, params);
   }

   public SystemException(String msg, String... params) {
      super("SYS_ERROR", msg, params);
   }

   public SystemException(Throwable cause, String msg, String... params) {
      super(cause, "SYS_ERROR", msg, params);
   }
}
