/*
 * Checked exception of type LICENSE_VIOLATION_ERROR, built from a translatable text or a plain
 * message, optionally chaining the underlying cause.
 */
package ifs.fnd.base;

/**
    Used to indicate that a license violation has occurred.
 */
 public class LicenseViolationException extends IfsException
{
   public LicenseViolationException(FndTranslatableText msg, String... params)
   {
      super(LICENSE_VIOLATION_ERROR, msg, params);
   }

   /**
    * The message is translated first, and the cause is then attached through initCause by the base
    * class.
    */
   public LicenseViolationException(Throwable cause, FndTranslatableText msg, String... params)
   {
      super(cause, LICENSE_VIOLATION_ERROR, msg, params);
   }
   
   public LicenseViolationException(String msg, String... params)
   {
      super(LICENSE_VIOLATION_ERROR, msg, params);
   }

   public LicenseViolationException(Throwable cause, String msg, String... params)
   {
      super(cause, LICENSE_VIOLATION_ERROR, msg, params);
   }
}
