package ifs.fnd.service;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts with AES in GCM mode, with the key given by the setting
 * <code>fnd.encryptionKey</code> (the Base64 text of a 16, 24 or 32 byte key).
 *
 * <p>Encrypted bytes are a fresh 12 byte IV followed by the cipher text and its 16 byte tag,
 * so a changed or foreign cipher text fails to decrypt. An encrypted string is a token:
 * <code>{AES}</code> followed by the Base64 text of the encrypted UTF-8 bytes. Tokens are
 * printable ASCII and can be used as values in the settings file.
 */
public final class IfsEncryption
{
   /** The start of every encrypted string. */
   public static final String TOKEN_PREFIX = "{AES}";

   private static final String TRANSFORMATION = "AES/GCM/NoPadding";
   private static final int IV_LENGTH = 12;
   private static final int TAG_BITS = 128;

   private static final SecureRandom RANDOM = new SecureRandom();

   private IfsEncryption()
   {
   }

   /**
    * Encrypts a text and returns the token.
    */
   public static String encrypt(String clearText) throws EncryptionException
   {
      byte[] data = encrypt(clearText.getBytes(StandardCharsets.UTF_8));
      return TOKEN_PREFIX + Base64.getEncoder().encodeToString(data);
   }

   /**
    * Decrypts a token made by {@link #encrypt(String)}.
    * @throws EncryptionException if the text is no token or does not decrypt with the key
    */
   public static String decrypt(String token) throws EncryptionException
   {
      if (!isToken(token))
         throw new EncryptionException("The text is not an encrypted token");
      byte[] data;
      try
      {
         data = Base64.getDecoder().decode(token.substring(TOKEN_PREFIX.length()));
      }
      catch (IllegalArgumentException e)
      {
         throw new EncryptionException("The encrypted token is not valid Base64 text", e);
      }
      return new String(decrypt(data), StandardCharsets.UTF_8);
   }

   /**
    * Encrypts bytes.
    */
   public static byte[] encrypt(byte[] clearText) throws EncryptionException
   {
      byte[] iv = new byte[IV_LENGTH];
      RANDOM.nextBytes(iv);
      try
      {
         Cipher cipher = Cipher.getInstance(TRANSFORMATION);
         cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
         byte[] encrypted = cipher.doFinal(clearText);
         byte[] result = new byte[IV_LENGTH + encrypted.length];
         System.arraycopy(iv, 0, result, 0, IV_LENGTH);
         System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
         return result;
      }
      catch (GeneralSecurityException e)
      {
         throw new EncryptionException("Encryption failed: " + e.getMessage(), e);
      }
   }

   /**
    * Decrypts bytes made by {@link #encrypt(byte[])}.
    * @throws EncryptionException if the bytes do not decrypt with the key
    */
   public static byte[] decrypt(byte[] cipherText) throws EncryptionException
   {
      if (cipherText.length < IV_LENGTH + TAG_BITS / 8)
         throw new EncryptionException("The encrypted data is too short");
      try
      {
         Cipher cipher = Cipher.getInstance(TRANSFORMATION);
         cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, cipherText, 0, IV_LENGTH));
         return cipher.doFinal(cipherText, IV_LENGTH, cipherText.length - IV_LENGTH);
      }
      catch (GeneralSecurityException e)
      {
         throw new EncryptionException("Decryption failed: " + e.getMessage(), e);
      }
   }

   /**
    * Returns true if the text has the form of an encrypted token.
    */
   static boolean isToken(String text)
   {
      return text.startsWith(TOKEN_PREFIX);
   }

   private static SecretKeySpec getKey() throws EncryptionException
   {
      String key = IfsProperties.getSnapshot().getProperty(IfsProperties.ENCRYPTION_KEY);
      if (key == null)
         throw new EncryptionException("No encryption key: the setting " + IfsProperties.ENCRYPTION_KEY + " is not set");
      try
      {
         return new SecretKeySpec(Base64.getDecoder().decode(key.trim()), "AES");
      }
      catch (IllegalArgumentException e)
      {
         throw new EncryptionException("The setting " + IfsProperties.ENCRYPTION_KEY + " is not a Base64 key", e);
      }
   }

   /**
    * Thrown when a text or data cannot be encrypted or decrypted.
    */
   public static class EncryptionException extends Exception
   {
      private static final long serialVersionUID = 1L;

      public EncryptionException(String message)
      {
         super(message);
      }

      public EncryptionException(String message, Throwable cause)
      {
         super(message, cause);
      }
   }
}
