/*
 * Security exception type for re-authentication failures; each of its four constructors passes a
 * plain or translatable message, an optional cause and substitution arguments unchanged to the
 * superclass.
 */
package ifs.fnd.sf.j2ee.security.reauth.spi;

import ifs.fnd.base.FndTranslatableText;

public class ReAuthenticationException extends ifs.fnd.base.SecurityException {
    public ReAuthenticationException(FndTranslatableText msg, String... args) {
        super(msg, args);
    }

    public ReAuthenticationException(Throwable cause, FndTranslatableText msg, String... args) {
        super(cause, msg, args);
    }

    public ReAuthenticationException(String msg, String... args) {
        super(msg, args);
    }

    public ReAuthenticationException(Throwable cause, String msg, String... args) {
        super(cause, msg, args);
    }
}
