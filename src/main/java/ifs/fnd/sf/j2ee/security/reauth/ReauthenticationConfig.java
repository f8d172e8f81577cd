/*
 * Works out which re-authentication method the server uses by reading attributes of one
 * authentication-provider MBean through the JMX runtime found by a JNDI lookup. If the provider's
 * control flag is SUFFICIENT, the method is LDAP, and the host, port and SSL flag are read as
 * well. Any other flag selects DATABASE and leaves the URL and SSL fields at their defaults. The
 * lookup happens once in the private constructor, and getInstance caches the result.
 */
package ifs.fnd.sf.j2ee.security.reauth;

import ifs.fnd.base.ApplicationException;
import ifs.fnd.base.IfsException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.sf.j2ee.security.reauth.spi.AuthMethod;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public final class ReauthenticationConfig {
    /**
     * Stays null if the constructor throws, so the next getInstance call retries the whole JMX
     * lookup.
     */
    private static ReauthenticationConfig cfg;
    private static final String JMX_RUNTIME = "java:comp/env/jmx/runtime";

    private static final String ADPROVIDER_OBJECT_NAME =
        "Security:Name=myrealmADAuthenticator";

    private static final String HOST_ATTRIBUTE = "Host";
    private static final String PORT_ATTRIBUTE = "Port";
    private static final String CTRLFLAG_ATTRIBUTE = "ControlFlag";
    private static final String SSL_ENABLED_ATTRIBUTE = "SSLEnabled";

    private static final String CTRLFLAG_SUFFICIENT = "SUFFICIENT";

    private String authUrl;
    private static AuthMethod authMethod;
    private boolean sslEnabled;

    private ReauthenticationConfig() throws IfsException {
        Logger log = LogMgr.getSecurityLogger();

        try {
            InitialContext ctx = new InitialContext();
            MBeanServer srv = 
                (MBeanServer) ctx.lookup(JMX_RUNTIME);

            ObjectName oName = new ObjectName(ADPROVIDER_OBJECT_NAME);

            // The control flag is read first because it decides whether the remaining attributes
            // are needed at all.
            String ctrlFlag = (String) srv.getAttribute(oName, CTRLFLAG_ATTRIBUTE);

            // A sufficient AD provider means LDAP re-authentication, otherwise the database is used
            if (CTRLFLAG_SUFFICIENT.equals(ctrlFlag)) {
                authMethod = AuthMethod.LDAP;

                StringBuilder sb = new StringBuilder();
                sb.append((String) srv.getAttribute(oName, HOST_ATTRIBUTE));
                sb.append(":");
                // The port goes through String.valueOf, so any attribute type formats; e.g. host
                // "dc1" and port 636 give authUrl "dc1:636", with no scheme prefix.
                sb.append(String.valueOf(srv.getAttribute(oName, PORT_ATTRIBUTE)));

                authUrl = sb.toString();
                // Only the checked JMX and naming exceptions listed below are converted; a null or
                // non-Boolean attribute here surfaces as a runtime exception.
                sslEnabled = ((Boolean) srv.getAttribute(oName, SSL_ENABLED_ATTRIBUTE)).booleanValue();
            } else {
                authMethod = AuthMethod.DATABASE;
            }
        } catch (AttributeNotFoundException | InstanceNotFoundException | MalformedObjectNameException | 
                 MBeanException | NamingException | ReflectionException e) {
            // Any JMX or JNDI failure is logged and rethrown as ApplicationException, so
            // getInstance never caches a partly built instance.
            log.error(e, "An error occurred when looking up security config.", new Object[] {});

            throw new ApplicationException(e, "JMXException");
        }
    }

    public AuthMethod getAuthMethod() {
        return authMethod;
    }

    public String getAuthUrl() {
        // Null when the DATABASE method was chosen, since only the LDAP branch sets it.
        return authUrl;
    }

    public boolean getSSLEnabled() {
        // False when the DATABASE method was chosen.
        return sslEnabled;
    }

    public static synchronized ReauthenticationConfig getInstance() throws IfsException {
        if (cfg == null)
            cfg = new ReauthenticationConfig();

        return cfg;
    }
}
