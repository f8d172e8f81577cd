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

   @Before
   public void forgetConfig() throws Exception {
      factory = System.getProperty(Context.INITIAL_CONTEXT_FACTORY);
      Field cfg = ReauthenticationConfig.class.getDeclaredField("cfg");
      cfg.setAccessible(true);
      cfg.set(null, null);
   }

   @After
   public void restoreNaming() {
      if (factory == null)
         System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
      else
         System.setProperty(Context.INITIAL_CONTEXT_FACTORY, factory);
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
