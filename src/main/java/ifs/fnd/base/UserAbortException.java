/*
 * User aborts raised as IfsException under the error code USER_ABORT. Only the translatable-text
 * form also accepts a cause.
 */
package ifs.fnd.base;

public class UserAbortException extends IfsException {
   public UserAbortException(FndTranslatableText msg, String... params) {
      super("USER_ABORT", msg, params);
   }

   public UserAbortException(Throwable cause, FndTranslatableText msg, String... params) {
      super(cause, "USER_ABORT", msg, params);
   }

   public UserAbortException(String msg, String... params) {
      super("USER_ABORT", msg, params);
   }
}
