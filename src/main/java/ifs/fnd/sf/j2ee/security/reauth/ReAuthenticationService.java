/*
 * Routes a re-authentication request to a pluggable Authenticator that the standard ServiceLoader
 * discovers. The caller's map names the wanted AuthMethod under "auth.method". authenticate scans
 * the providers and stops at the first one whose method matches. It hands that provider the
 * credentials and an enum-keyed configuration copied from the same map. getInstance hands out one
 * shared instance, and each authenticate call reloads the provider list before scanning it.
 */
package ifs.fnd.sf.j2ee.security.reauth;

import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.sf.j2ee.security.reauth.spi.AuthMethod;
import ifs.fnd.sf.j2ee.security.reauth.spi.Authenticator;
import ifs.fnd.sf.j2ee.security.reauth.spi.ReAuthenticationException;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

public class ReAuthenticationService {
    private static ReAuthenticationService service;
    /**
     * Replaced with a fresh iterator on each authenticate call, and copied into a local while the
     * instance lock is held.
     */
    private Iterator providers;

    private ReAuthenticationService() {
    }
    
    /**
     * Singleton accessor method for this class.
     * <br/><br/>
     * 
     * @return an instance of this class
     */
    public static synchronized ReAuthenticationService getInstance() {
        if (service == null)
            service = new ReAuthenticationService();
        
        return service;
    }

    public void authenticate(String user, String password, Map props) throws ReAuthenticationException {
        Logger log = LogMgr.getSecurityLogger();
        AuthMethod envAuthMethod = (AuthMethod) props.get("auth.method");
        Authenticator sp;
        boolean served = false;
        
        Iterator providers;
        // The provider list is reloaded on every call because scanning consumes the iterator and
        // it cannot be rewound; the local copy lets the scan run outside the lock.
        synchronized (this) {
            initProviders();
            providers = this.providers;
        }

        while (providers.hasNext()) {
            sp = (Authenticator) providers.next();
            // Matching is by enum identity, and the first matching provider wins; later providers
            // with the same method are never consulted.
            if (sp.getAuthMethod() == envAuthMethod) {
                Map<Authenticator.Config, Object> conf = 
                    new EnumMap<Authenticator.Config, Object>(Authenticator.Config.class);
                conf.put(Authenticator.Config.AUTH_URL, props.get("auth.url"));
                conf.put(Authenticator.Config.USE_SSL, props.get("auth.ssl"));
                conf.put(Authenticator.Config.JDBC_DRIVER_CLASS, props.get("jdbc.driver"));

                if (log.debug) log.debug("Re-authenticating user: &1, [conf => &2]", 
                    new Object[] { user, conf.toString() });

                // A ReAuthenticationException from the chosen provider propagates before served is
                // set, so a rejected login is never reported as a missing provider.
                sp.authenticate(user, password, conf);
                
                served = true;
                break;
            }
        }

        // Reached when no loaded provider reports the requested method, including when none are
        // installed; this path throws an unchecked IfsRuntimeException instead of
        // ReAuthenticationException.
        if (!served) {
            log.error("No re-authentication provider found for &1", 
                new Object[] { String.valueOf(envAuthMethod) });
            throw new IfsRuntimeException("NOAUTHPROVIDERFOUND: No re-authentication provider found " + 
                "for &1", String.valueOf(envAuthMethod));
        }
    }
    
    private void initProviders() {
        providers = ServiceLoader.load(Authenticator.class).iterator();
    }
}
