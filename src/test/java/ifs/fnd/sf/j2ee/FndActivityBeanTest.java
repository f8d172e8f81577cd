/*
 * Checks FndActivityBean through the UserInfo activity: the operation list with its context
 * header, a query run as the caller with the debugger flag checked once per context, a failing
 * operation marking the surrounding transaction for rollback and reporting its error in the
 * header, run-as with the impersonation privilege granted, and a write undone by rollback.
 * Byte-based calls take a serialized context header and body and return both in an
 * FndInvocationResult; the others take an FndJ2eeContext.
 */
package ifs.fnd.sf.j2ee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.FndFramework;
import ifs.fnd.entities.fnduser.FndUser;
import ifs.fnd.entities.fnduser.FndUserArray;
import ifs.fnd.entities.fnduser.FndUserCache;
import ifs.fnd.entities.fnduser.FndUserHandlerFactory;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.record.serialization.FndBufferUtil;
import ifs.fnd.record.serialization.FndSerializationUtil;
import ifs.fnd.remote.FndRemoteContext;
import ifs.fnd.remote.j2ee.FndInvocationResult;
import ifs.fnd.remote.j2ee.FndListEjbOperations;
import ifs.fnd.sf.FndServerContext;

import java.sql.Connection;
import java.sql.Statement;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.junit.BeforeClass;
import org.junit.Test;

import exampleapp.UserInfoLocal;
import standin.container.AppServer;
import standin.oracle.OracleStandIn;

/**
 * Through the example activity UserInfo in the container.
 */
public class FndActivityBeanTest
{
   private static UserInfoLocal userInfo;
   /**
    * An empty remote context serialized once and reused as the request header of the byte-based
    * calls.
    */
   private static byte[] header;

   @BeforeClass
   public static void lookup() throws Exception
   {
      userInfo = AppServer.lookup("server-ejb", "UserInfo");
      header = FndBufferUtil.formatRecord(new FndRemoteContext());
   }

   @Test
   public void listOperationsReturnsOperationNamesAndContextHeader() throws Exception
   {
      // The request body is a serialized empty FndListEjbOperations; the reply body is parsed into
      // a new one.
      FndInvocationResult result = userInfo.listOperations(header, FndSerializationUtil.formatRecord(new FndListEjbOperations()));
      FndListEjbOperations list = new FndListEjbOperations();
      FndSerializationUtil.parseRecord(result.getOutBody().value, list);
      String[] names = new String[list.operations.size()];
      for (int i = 0; i < names.length; i++)
         names[i] = list.operations.get(i).name.getValue();
      // Names come in the order the activity lists its operations.
      assertArrayEquals(new String[] {"Get_User", "Find_User", "Find_Users", "List_Languages"}, names);
      FndContext outHeader = new FndRemoteContext();
      FndBufferUtil.parseRecord(result.getOutHeader().value, outHeader);
      // A successful call leaves the error message of the returned header null.
      assertEquals(null, outHeader.getErrorMessage());
   }

   @Test
   public void queryRunsThroughStandardEntityHandlerAsTheCaller() throws Exception
   {
      FndJ2eeContext ctx = (FndJ2eeContext) FndFramework.getFramework().newContext();
      FndUser condition = new FndUser();
      // Matches only the user the container runs as.
      condition.addCondition(condition.identity.createEqualCondition(AppServer.USER));
      FndUserArray users = (FndUserArray) userInfo.findUsers(new FndQueryRecord(condition), ctx).getResult();
      assertEquals(1, users.size());
      assertEquals("Alain Prost", users.get(0).description.getValue());
      // The context now holds the caller as application user, and the debugger role has been
      // looked up.
      assertEquals(AppServer.USER, ctx.getApplicationUser());
      assertTrue(ctx.isDebuggerRoleGrantedSet());

      // Checked once per context: a later call on the same context keeps what it holds.
      boolean checked = ctx.isDebuggingAllowed();
      // Flipping the stored flag shows that a second call on the same context does not look it up
      // again.
      ctx.setDebuggerRoleGranted(!checked);
      userInfo.findUsers(new FndQueryRecord(new FndUser()), ctx);
      assertEquals(!checked, ctx.isDebuggingAllowed());
   }

   @Test
   public void failingOperationAbortsAndMarksTransaction() throws Exception
   {
      FndUser key = new FndUser();
      key.identity.setValue("NOBODY");
      byte[] body = FndSerializationUtil.formatRecord(key);
      TransactionManager tm = AppServer.transactionManager();
      // The operation joins this transaction, so its failure marks it for rollback; the finally
      // rolls back either way.
      tm.begin();
      FndInvocationResult result;
      try
      {
         result = userInfo.getUser(header, body);
         assertEquals(Status.STATUS_MARKED_ROLLBACK, tm.getStatus());
      }
      finally
      {
         tm.rollback();
      }
      // On failure the request body comes back unchanged.
      assertArrayEquals(body, result.getOutBody().value);
      FndContext outHeader = new FndRemoteContext();
      FndBufferUtil.parseRecord(result.getOutHeader().value, outHeader);
      assertNotNull(outHeader.getErrorMessage());
      // The error text names the identity that was not found.
      assertTrue(outHeader.getErrorMessage(), outHeader.getErrorMessage().contains("NOBODY"));
   }

   @Test
   public void runAsAndDebuggerHoldInARequiredOperation() throws Exception
   {
      // Grants impersonation to the DEVELOPER role for this test only; the finally removes it, and
      // the user cache is cleared on both sides so no stale privileges remain.
      sql("INSERT INTO system_privilege_grant VALUES ('DEVELOPER', 'IMPERSONATE USER')");
      FndUserCache.clearCache();
      try
      {
         FndJ2eeContext ctx = (FndJ2eeContext) FndFramework.getFramework().newContext();
         userInfo.findUsers(new FndQueryRecord(new FndUser()), ctx);
         // With the grant in place the caller is also allowed debugging.
         assertTrue(ctx.isDebuggingAllowed());

         FndRemoteContext client = new FndRemoteContext();
         // The client asks to run as another user, which succeeds because of the privilege granted
         // above.
         client.setRunAs("IFSAPP");
         FndUser key = new FndUser();
         key.identity.setValue(AppServer.USER);
         FndInvocationResult result = userInfo.getUser(FndBufferUtil.formatRecord(client), FndSerializationUtil.formatRecord(key));
         FndContext outHeader = new FndRemoteContext();
         FndBufferUtil.parseRecord(result.getOutHeader().value, outHeader);
         assertEquals(null, outHeader.getErrorMessage());
      }
      finally
      {
         sql("DELETE FROM system_privilege_grant WHERE role = 'DEVELOPER' AND privilege = 'IMPERSONATE USER'");
         FndUserCache.clearCache();
      }
   }

   @Test
   public void writeOfARolledBackTransactionIsGone() throws Exception
   {
      InApplication app = AppServer.lookup("server-ejb", "InApplication");
      FndUser user = new FndUser();
      user.identity.setValue("ROLLED");
      user.directoryId.setValue("rolled");
      TransactionManager tm = AppServer.transactionManager();
      tm.begin();
      try
      {
         app.run(() -> {
            // Sets the application user before saving, inside the transaction begun above.
            FndServerContext.getCurrentServerContext().setApplicationUser(AppServer.USER);
            FndUserHandlerFactory.getHandler().save(user);
            return null;
         });
      }
      finally
      {
         // The rollback undoes the save made inside the transaction.
         tm.rollback();
      }
      // Checked in a new call after the rollback: the user no longer exists.
      assertFalse(app.run(() -> FndUserHandlerFactory.getHandler().exist(user)));
   }

   /**
    * Runs one statement, closing statement and connection even on failure.
    */
   private static void sql(String statement) throws Exception
   {
      try (Connection c = OracleStandIn.get().getConnection(); Statement s = c.createStatement())
      {
         s.execute(statement);
      }
   }
}
