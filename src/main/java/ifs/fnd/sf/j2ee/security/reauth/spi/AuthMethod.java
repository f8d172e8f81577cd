package ifs.fnd.sf.j2ee.security.reauth.spi;

/** 
 * A value type representing an authentication method.
 */
public enum AuthMethod {
    /**
     * Providers are chosen by identity comparison with one of these constants.
     */
    DATABASE, LDAP, CUSTOM 
}
