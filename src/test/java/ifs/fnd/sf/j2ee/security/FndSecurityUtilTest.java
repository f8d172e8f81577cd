/*
 * Checks the database-side logon checks and session setup once the container is started: an active
 * database user may log on, a user refused by a property or an inactive user fails, privileges
 * come from the user of the initialized session, and internal users are matched by name regardless
 * of case.
 */
package ifs.fnd.sf.j2ee.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;

import javax.security.auth.login.FailedLoginException;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.container.AppServer;
import standin.oracle.OracleStandIn;

public class FndSecurityUtilTest {

   @BeforeClass
   public static void startServer() {
      AppServer.start(); // looks up FndDataSource.FNDBAS
   }

   @Test
   public void activeDatabaseUserMayLogOn() throws Exception {
      FndSecurityUtil.checkOracleUser("alain", "IFSAPP");
   }

   @Test
   public void logonRefusedByUserPropertyOrForAnInactiveUser() throws Exception {
      // Each name must be refused with FailedLoginException; the test's name gives the two
      // reasons.
      for (String user : new String[] {"ifsapp", "old"}) {
         try {
            FndSecurityUtil.checkOracleUser(user, "IFSAPP");
            fail(user);
         }
         catch (FailedLoginException expected) {
         }
      }
   }

   @Test
   public void privilegesAreThoseOfTheInitializedSessionsUser() throws Exception {
      try (Connection c = OracleStandIn.get().getConnection()) {
         FndSecurityUtil.initFndSession(c, "ifsapp", "IFSAPP");
         assertArrayEquals(new String[] {"DEBUGGER", "IMPERSONATE USER"}, FndSecurityUtil.getUserPrivileges(c, "IFSAPP"));
      }
   }

   @Test
   public void internalUsersAreKnownByNameIgnoringCase() {
      assertTrue(FndSecurityUtil.isInternalUser("IfsConnect"));
      assertFalse(FndSecurityUtil.isInternalUser("ALAIN"));
      // Null is answered with false rather than an exception.
      assertFalse(FndSecurityUtil.isInternalUser(null));
   }
}
