/*
 * Checks how ReauthenticationConfig picks its method from the realm's runtime MBeans: a SUFFICIENT
 * control flag yields LDAP with a host:port URL and the SSL flag, while OPTIONAL yields DATABASE
 * with no URL and SSL off. Each test installs its own MBeans and reads a freshly built config.
 */
package ifs.fnd.sf.j2ee.security.reauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ifs.fnd.sf.j2ee.security.reauth.spi.AuthMethod;

import java.lang.reflect.Field;

import javax.naming.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.realm.RuntimeMBeans;

public class ReauthenticationConfigTest {

   private String factory;
   private String urlPackages;

   @Before
   public void forgetConfig() throws Exception {
      // Saved before each test and put back after it, so naming settings changed during a test
      // don't leak into others.
      factory = System.getProperty(Context.INITIAL_CONTEXT_FACTORY);
      urlPackages = System.getProperty(Context.URL_PKG_PREFIXES);
      // Clears the cached instance through reflection so that getInstance rebuilds it from the
      // MBeans this test installs.
      Field cfg = ReauthenticationConfig.class.getDeclaredField("cfg");
      cfg.setAccessible(true);
      cfg.set(null, null);
   }

   @After
   public void restoreNaming() {
      restore(Context.INITIAL_CONTEXT_FACTORY, factory);
      restore(Context.URL_PKG_PREFIXES, urlPackages);
   }

   /**
    * A property that was unset beforehand is cleared, since System.setProperty rejects a null
    * value.
    */
   private static void restore(String name, String value) {
      if (value == null)
         System.clearProperty(name);
      else
         System.setProperty(name, value);
   }

   @Test
   public void sufficientRealmProviderMeansLdapWithHostPortAndSsl() throws Exception {
      RuntimeMBeans.install("SUFFICIENT", "ldaphost", 636, true);
      ReauthenticationConfig cfg = ReauthenticationConfig.getInstance();
      assertEquals(AuthMethod.LDAP, cfg.getAuthMethod());
      assertEquals("ldaphost:636", cfg.getAuthUrl());
      assertTrue(cfg.getSSLEnabled());
   }

   @Test
   public void otherControlFlagMeansDatabase() throws Exception {
      RuntimeMBeans.install("OPTIONAL", "ldaphost", 389, true);
      ReauthenticationConfig cfg = ReauthenticationConfig.getInstance();
      assertEquals(AuthMethod.DATABASE, cfg.getAuthMethod());
      assertNull(cfg.getAuthUrl());
      assertFalse(cfg.getSSLEnabled());
   }
}
