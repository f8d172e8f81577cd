package ifs.fnd.record;

import ifs.fnd.base.EncryptionException;
import ifs.fnd.base.FndContext;
import ifs.fnd.base.FndEncryption;

import java.io.IOException;

/**
 * The facility used to encrypt and decrypt attribute values.
 */
final class FndEncrypter
{
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	Construction
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Not to be instantiated, for internal framework use.
	 */
	private FndEncrypter() {}

	/**
	 * Encrypt the string given, if encryption is enabled in the current context.
	 * @throws EncryptionException if the string cannot be encrypted
	 */
	static String encrypt(String unencryptedString) throws EncryptionException
	{
		// The context flag is read on every call, so the result depends on the current context.
		try
		{
			 // When encryption is disabled the input is returned unchanged. Null passes through
			 // unchanged too.
			 return FndContext.getCurrentContext().isEncryptionEnabled() ? FndEncryption.encrypt(unencryptedString) : unencryptedString;
		}
		catch (IOException ex)
		{
			// IOException is wrapped in the checked EncryptionException, and its message is kept.
			throw new EncryptionException( ex, "I/O error during encryption: &1.", ex.getMessage() );
		}
	}

	/**
	 * Decrypt the encrypted string, if encryption is enabled in the current context.
	 * @throws EncryptionException if the string cannot be decrypted
	 */
	static String decrypt(String encryptedString) throws EncryptionException
	{
		try
		{
			// With encryption disabled, a value encrypted earlier under an enabled context comes
			// back still encrypted.
			return FndContext.getCurrentContext().isEncryptionEnabled() ? FndEncryption.decrypt(encryptedString) : encryptedString;
		}
		catch (IOException ex)
		{
			throw new EncryptionException( ex, "I/O error during decryption: &1.", ex.getMessage() );
		}
	}
}
