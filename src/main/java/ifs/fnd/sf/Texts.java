/*
 * Holds this package's translatable message texts, each built from a key, a default text and the
 * package name.
 */
package ifs.fnd.sf;

import ifs.fnd.base.FndTranslatableText;

final class Texts
{
    private Texts() {}

    /**
     * IMPERSONATEUSER below is thrown by FndServerContext.impersonateApplicationUser when the
     * IMPERSONATE USER privilege is not granted.
     */
    private static final String PKG = Texts.class.getPackage().getName();

    // -----------------------------------------------------------------------------------
    // Generic
    // -----------------------------------------------------------------------------------

    static final FndTranslatableText IMPERSONATEUSER = new FndTranslatableText("IMPERSONATEUSER", //
                                                                                                 "Access denied due to system privilege configuration",
                                                                                                 PKG);
}
