/*
 * Both methods return a fresh random UUID string in 36-character hyphenated form.
 */
package ifs.fnd.record;

import java.util.UUID;

public final class FndKeyGen
{
	private FndKeyGen()
	{
	}

	public static String newId()
	{
		return UUID.randomUUID().toString();
	}

	public static String newRandomId()
	{
		return UUID.randomUUID().toString();
	}
}
