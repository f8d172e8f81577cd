package ifs.fnd.base;

import ifs.fnd.service.IfsEncryption;

import java.io.IOException;

/**
 * This class provides basic encryption capabilities by delegating to IfsEncryption.
 * Errors are reported as {@link EncryptionException}.
 */

public final class FndEncryption
{
	/**
	 * Not instantiable; every method is a static wrapper around IfsEncryption.
	 */
	private FndEncryption()
	{
	}

    /**
       Takes an encrypted String and returns the decrypted String.
       @param cipherText a String to decrypt.
    */
	public static String decrypt(String cipherText) throws IOException, EncryptionException
	{
		try
		{
			// IfsEncryption failures are rethrown as this package's EncryptionException with the
			// same cause and message. The IfsEncryption exception itself is not chained.
			return IfsEncryption.decrypt(cipherText);
		}
		catch (IfsEncryption.EncryptionException ex)
		{
			// Fully qualified to keep it apart from the nested IfsEncryption.EncryptionException
			// caught above.
			throw new ifs.fnd.base.EncryptionException(ex.getCause(), ex.getMessage());
		}
	}

	/**
	   Takes an encrypted array of bytes and returns a decrypted array of bytes.
	   @param cipherText an array of bytes to decrypt.
	 */
	public static byte[] decrypt(byte[] cipherText) throws EncryptionException
	{
		try
		{
			return IfsEncryption.decrypt(cipherText);
		}
		catch (IfsEncryption.EncryptionException ex)
		{
			throw new ifs.fnd.base.EncryptionException(ex.getCause(), ex.getMessage());
		}
	}

	/**
	   Takes an ASCII String and returns an encrypted String of bytes
	   @param clearText a String of bytes to encrypt.
	 */
	public static String encrypt(String clearText) throws IOException, EncryptionException
	{
		try
		{
			return IfsEncryption.encrypt(clearText);
		}
		catch (IfsEncryption.EncryptionException ex)
		{
			throw new ifs.fnd.base.EncryptionException(ex.getCause(), ex.getMessage());
		}
	}

	/**
	   Takes an array of bytes and returns an encrypted array of bytes.
	   @param clearText an array of bytes to encrypt.
	 */
	public static byte[] encrypt(byte[] clearText) throws EncryptionException
	{
		try
		{
			return IfsEncryption.encrypt(clearText);
		}
		catch (IfsEncryption.EncryptionException ex)
		{
			throw new ifs.fnd.base.EncryptionException(ex.getCause(), ex.getMessage());
		}
	}

	/**
	   Program entry point. Can be used to print an encrypted token
	   which can be used in a properties file.
	   @param args Each argument is a property to encrypt.
	 */
	public static void main(String[] args) throws EncryptionException, IOException
	{
		// Prints one encrypted token per argument, in argument order. No arguments prints nothing.
		for (int i = 0; i < args.length; i++)
			System.out.println(encrypt(args[i]));
	}
}
