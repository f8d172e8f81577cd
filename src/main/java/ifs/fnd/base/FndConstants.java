package ifs.fnd.base;

import java.util.Locale;

/**
   A collection of global constant definitions. This is a non-instantiable utility class.
*/
public final class FndConstants
{
	/**
	 * Private, so the class cannot be instantiated. Static fields initialize in textual order, so
	 * defaultLanguage must stay below defaultLocale. The separators are the ASCII control
	 * characters RS (0x1E), US (0x1F) and GS (0x1D).
	 */
	private FndConstants()
	{
	}

	///////////////////////////////////////////////////////////////////////////
	// Localization
	///////////////////////////////////////////////////////////////////////////

	/**
	 *  The default locale for this application. This is the same as Locale.US.
	 *  This must never be changed!
	 */
	public static final Locale defaultLocale = Locale.US;

	/**
	 *  The default language string.  This is the same as defaultLocale.getLanguage().
	 *  This must be changed if defaultLocale is changed.
	 */
	public static final String defaultLanguage = defaultLocale.getLanguage();

	///////////////////////////////////////////////////////////////////////////
	// Server behavior
	///////////////////////////////////////////////////////////////////////////

	/**
	   The RunOption that causes the request to use the AppServer's debugger.
	*/
	public static final String DEBUGGER = "DEBUGGER";

	/**
	 *  The RunOption that specifies which user to use to do the
	 *  authentication.
	 */
	public static final String IMPERSONATE_USER = "IMPERSONATE USER";

	/**
	   Record separator for server side exception information.
	*/
	public static final String RECORD_SEPARATOR = new String(new char[] { 0x1E });

	/**
	   Field separator for server side exception information.
	*/
	public final static String FIELD_SEPARATOR = new String(new char[] { 0x1F });

    /**
       Group separator for server side exception information.
    */
    public final static String GROUP_SEPARATOR = new String(new char[] { 0x1D });
}
