package ifs.fnd.sf.j2ee.security.reauth.spi;

import java.util.Map;

/**
 * Provider contract. getAuthMethod selects the provider; authenticate gets a map keyed by Config.
 */
public abstract class Authenticator {
    /**
     * Used to identify configuration parameters required for re-authentication.
     */
    public enum Config { AUTH_URL, USE_SSL, JDBC_DRIVER_CLASS }

    public abstract void authenticate(String user, String password, Map props) throws ReAuthenticationException;
    public abstract AuthMethod getAuthMethod();
}
