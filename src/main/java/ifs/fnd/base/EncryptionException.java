/*
 * Checked exception that FndEncryption throws after catching an IfsEncryption failure, reusing
 * that failure's cause and message; each constructor tags the type as ENCRYPTION_ERROR.
 */
package ifs.fnd.base;

/**
 The EncryptionException is thrown from the FndEncryption class.
 */
 public class EncryptionException extends IfsException
{
   public EncryptionException(FndTranslatableText msg, String... params)
   {
      super(ENCRYPTION_ERROR, msg, params);
   }

   public EncryptionException(Throwable cause, FndTranslatableText msg, String... params)
   {
      super(cause, ENCRYPTION_ERROR, msg, params);
   }

   /**
    * With a plain string message, the parameters are stored and substituted into the text only
    * when getMessage is called.
    */
   public EncryptionException(String msg, String... params)
   {
      super(ENCRYPTION_ERROR, msg, params);
   }

   public EncryptionException(Throwable cause, String msg, String... params)
   {
      super(cause, ENCRYPTION_ERROR, msg, params);
   }
}
