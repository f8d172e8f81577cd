/*
 * Checks the connection manager of a server context: a PL/SQL connection reports the upper-cased
 * FND user of the opened context, a call into the UserInfo bean with database access debugging on
 * still succeeds, and a context for an unknown user is refused with SecurityException.
 */
package ifs.fnd.sf.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.FndFramework;
import ifs.fnd.base.SecurityException;
import ifs.fnd.entities.fnduser.FndUser;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.sf.FndServerContext;

import org.junit.Test;

import exampleapp.UserInfoLocal;
import standin.container.AppServer;
import standin.oracle.StandInContext;

public class FndAbstractConnectionManagerTest {

   @Test
   public void plsqlConnectionKnowsTheFndUser() throws Exception {
      StandInContext.open("alain");
      try (FndConnection c = FndServerContext.getCurrentServerContext().getConnectionManager().getPlsqlConnection()) {
         assertTrue(c.isPlsqlConnection());
         assertEquals("ALAIN", c.getFndUser());
      }
   }

   @Test
   public void firstConnectionOfATransactionIsTracedWithDbAccessDebug() throws Exception {
      // A new context with debugDbAccess on is passed to the bean so its first transaction
      // connection is traced; the test checks only that the query still returns all three users.
      FndContext ctx = FndFramework.getFramework().newContext();
      ctx.setDebugDbAccess(true);
      try {
         UserInfoLocal userInfo = AppServer.lookup("server-ejb", "UserInfo");
         assertEquals(3, userInfo.findUsers(new FndQueryRecord(new FndUser()), ctx).getResult().size());
      } finally {
         ctx.setDebugDbAccess(false);
      }
   }

   @Test(expected = SecurityException.class)
   public void unknownUserIsRefused() throws Exception {
      StandInContext.open("nobody");
      FndServerContext.getCurrentServerContext().getConnectionManager().getPlsqlConnection();
   }
}
