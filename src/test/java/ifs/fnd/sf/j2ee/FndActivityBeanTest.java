package ifs.fnd.sf.j2ee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.FndFramework;
import ifs.fnd.entities.fnduser.FndUser;
import ifs.fnd.entities.fnduser.FndUserArray;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.record.serialization.FndBufferUtil;
import ifs.fnd.record.serialization.FndSerializationUtil;
import ifs.fnd.remote.FndRemoteContext;
import ifs.fnd.remote.j2ee.FndInvocationResult;
import ifs.fnd.remote.j2ee.FndListEjbOperations;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.junit.BeforeClass;
import org.junit.Test;

import exampleapp.UserInfoLocal;
import standin.container.AppServer;

/**
 * Through the example activity UserInfo in the container.
 */
public class FndActivityBeanTest
{
   private static UserInfoLocal userInfo;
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
      FndInvocationResult result = userInfo.listOperations(header, FndSerializationUtil.formatRecord(new FndListEjbOperations()));
      FndListEjbOperations list = new FndListEjbOperations();
      FndSerializationUtil.parseRecord(result.getOutBody().value, list);
      String[] names = new String[list.operations.size()];
      for (int i = 0; i < names.length; i++)
         names[i] = list.operations.get(i).name.getValue();
      assertArrayEquals(new String[] {"Get_User", "Find_Users", "List_Languages"}, names);
      FndContext outHeader = new FndRemoteContext();
      FndBufferUtil.parseRecord(result.getOutHeader().value, outHeader);
      assertEquals(null, outHeader.getErrorMessage());
   }

   @Test
   public void queryRunsThroughStandardEntityHandlerAsTheCaller() throws Exception
   {
      FndJ2eeContext ctx = (FndJ2eeContext) FndFramework.getFramework().newContext();
      FndUser condition = new FndUser();
      condition.addCondition(condition.identity.createEqualCondition(AppServer.USER));
      FndUserArray users = (FndUserArray) userInfo.findUsers(new FndQueryRecord(condition), ctx).getResult();
      assertEquals(1, users.size());
      assertEquals("Alain Prost", users.get(0).description.getValue());
      assertEquals(AppServer.USER, ctx.getApplicationUser());
      assertTrue(ctx.isDebuggerRoleGrantedSet());

      // Checked once per context: a later call on the same context keeps what it holds.
      boolean checked = ctx.isDebuggingAllowed();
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
      assertArrayEquals(body, result.getOutBody().value);
      FndContext outHeader = new FndRemoteContext();
      FndBufferUtil.parseRecord(result.getOutHeader().value, outHeader);
      assertNotNull(outHeader.getErrorMessage());
      assertTrue(outHeader.getErrorMessage(), outHeader.getErrorMessage().contains("NOBODY"));
   }
}
