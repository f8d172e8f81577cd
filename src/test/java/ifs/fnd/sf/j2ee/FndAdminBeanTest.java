/*
 * Publishes admin messages on the FndAdminTopic JMS topic and checks that FndAdminBean clears the
 * cache named in each one, waiting for its log line on standard error before asserting. Helpers
 * fill the user, filter and gateway security caches and read them back, the last through
 * reflection on SecuritySupervisor's static CACHE map. A message with another method is reported
 * as unsupported and one without a method as failed.
 */
package ifs.fnd.sf.j2ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ifs.fnd.entities.fnduser.FndUserCache;
import ifs.fnd.services.plsqlserver.service.SecuritySupervisor;
import ifs.fnd.sf.cache.FndClearableCache;
import ifs.fnd.sf.storage.FndAbstractHandler;
import ifs.fnd.sf.storage.FndFilterCache;

import java.lang.reflect.Field;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.container.AppServer;
import standin.oracle.StandInContext;

/**
 * Admin messages published on FndAdminTopic reach FndAdminBean in the container over ActiveMQ. The
 * bean runs on the resource adapter's threads, so its log lines are read from System.err.
 */
public class FndAdminBeanTest
{
   /** Counts the calls of clearCache: the clearable cache of Fnd_Clearable_Cache:&lt;class&gt;. */
   public static class TestCache implements FndClearableCache
   {
      /**
       * Static so every instance the bean may use shares the count, and volatile because the bean
       * runs on other threads than the test.
       */
      static volatile int cleared;

      @Override
      public void clearCache()
      {
         cleared++;
      }
   }

   @BeforeClass
   public static void start()
   {
      AppServer.start();
      // TRACE level so the bean's processing lines reach the log that send waits on.
      StderrLog.start("TRACE");
   }

   @AfterClass
   public static void restore()
   {
      // Stops capturing the log once all tests have run.
      StderrLog.stop();
   }

   /**
    * Publishes an admin message and waits until the bean has logged the given text.
    */
   private static void send(String method, String value, String awaited) throws Exception
   {
      // Closing the connection also closes the session and producer made from it.
      try (Connection c = FndConnectionFactory.DEFAULT.getConnectionFactory().createConnection())
      {
         Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
         Message m = s.createMessage();
         // Leaving the method property out is how the failure case is produced.
         if (method != null)
            m.setStringProperty("admin_method", method);
         m.setStringProperty("admin_value", value);
         s.createProducer(s.createTopic("FndAdminTopic")).send(m);
      }
      // Blocks until the bean logs the awaited text, so the assertions that follow see the cleared
      // state.
      StderrLog.await(awaited);
   }

   private static void clearCache(String type) throws Exception
   {
      // Waits for the end-of-processing line that carries the cache name.
      send("CLEAR_CACHE", type, "Ended processing request for [CLEAR_CACHE] with value [" + type + "]");
   }

   @SuppressWarnings("unchecked")
   private static Map<String, Boolean> gatewaySecurityCache() throws Exception
   {
      // The field is private and static, so it is read through reflection with a null target.
      Field f = SecuritySupervisor.class.getDeclaredField("CACHE");
      f.setAccessible(true);
      return (Map<String, Boolean>) f.get(null);
   }

   /**
    * Fills the user, filter and gateway security caches.
    */
   private static void fillCaches() throws Exception
   {
      StandInContext.open(AppServer.USER);
      FndUserCache.getFndUser(AppServer.USER);
      // Loads the permission set filter of the user's grant into the filter cache.
      FndAbstractHandler.checkActivityGranted(AppServer.USER, "UserList");
      // Any entry makes the gateway cache non-empty.
      gatewaySecurityCache().put("K", Boolean.TRUE);
   }

   private static boolean filterCached() throws Exception
   {
      try
      {
         // Only a cached filter is found without a connection.
         return FndFilterCache.getFilterEntry(null, "ACTIVE_USERS", FndFilterCache.STANDARD_FILTER) != null;
      }
      catch (RuntimeException notCached)
      {
         // A lookup that throws counts as not cached.
         return false;
      }
   }

   @Test
   public void clearCacheMessagesClearTheNamedCache() throws Exception
   {
      fillCaches();
      // Clearing the user cache leaves the filter cache filled.
      clearCache("Fnd_User_Cache");
      assertNull(FndUserCache.findFndUserIdentity(AppServer.USER));
      assertTrue(filterCached());

      clearCache("Fnd_Filter_Cache");
      assertFalse(filterCached());

      assertFalse(gatewaySecurityCache().isEmpty());
      clearCache("Plsql_Gateway_Security_Cache");
      assertTrue(gatewaySecurityCache().isEmpty());

      clearCache("Storage_Installation_Cache");
      // This cache is checked only through its log line.
      assertTrue(StderrLog.text().contains("Storage Installation Cache cleared."));

      clearCache("Fnd_Clearable_Cache:" + TestCache.class.getName());
      // The class name after the colon selects the cache whose clearCache runs once.
      assertEquals(1, TestCache.cleared);

      fillCaches();
      // Clears the user, filter and gateway caches but not the test cache, whose count stays at
      // one.
      clearCache("All_Cache_Instances");
      assertNull(FndUserCache.findFndUserIdentity(AppServer.USER));
      assertFalse(filterCached());
      assertTrue(gatewaySecurityCache().isEmpty());
      assertEquals(1, TestCache.cleared);
   }

   @Test
   public void otherMethodIsIgnoredAndMissingMethodFails() throws Exception
   {
      // An unknown method is logged as unsupported; a missing one is logged as a request that
      // could not be processed.
      send("RESTART", "now", "FndAdminProcessor: Doesn't support requests for [RESTART]");
      send(null, "now", "FndAdminProcessor: Unable to process request");
   }
}
