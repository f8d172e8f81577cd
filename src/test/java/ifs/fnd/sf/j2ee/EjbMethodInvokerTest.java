/*
 * Checks EjbMethodInvoker, which looks up a handler's operation by name, parses an XML request
 * into its input, calls it, and formats the result back to XML. Each invoke runs through
 * InApplication so it executes inside the container. Covers a record result, an array result of a
 * query, an asynchronous call that returns null, an operation taking a parameter list, unknown
 * names, and the local bean lookup.
 */
package ifs.fnd.sf.j2ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ifs.fnd.base.SystemException;
import ifs.fnd.entities.fnduser.FndUser;
import ifs.fnd.entities.fnduser.FndUserArray;
import ifs.fnd.sf.j2ee.meta.TestOperationMeta;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.container.AppServer;

/**
 * Operations of the example's handler UserInfo by name, called from code in the application.
 */
public class EjbMethodInvokerTest
{
   /**
    * Looked up once; every invoke in the tests goes through it.
    */
   private static InApplication app;

   @BeforeClass
   public static void lookup() throws Exception
   {
      app = AppServer.lookup("server-ejb", "InApplication");
   }

   /**
    * Runs the code inside the container and returns its result; exceptions reach the test.
    */
   private static <T> T inApplication(Callable<T> code) throws Exception
   {
      return app.run(code);
   }

   private static byte[] xml(String text)
   {
      return text.getBytes(StandardCharsets.UTF_8);
   }

   @Test
   public void recordResultAndItsResponse() throws Exception
   {
      EjbMethodInvoker invoker = new EjbMethodInvoker("UserInfo", "FindUser");
      // With true the operation's result is returned; the description is the one held for that
      // user in the test data.
      FndUser user = (FndUser) inApplication(() -> invoker.invoke(xml("<FND_USER><IDENTITY>ALAIN</IDENTITY></FND_USER>"), true));
      assertEquals("Alain Prost", user.description.getValue());

      String response = new String(invoker.formatResponse(user), StandardCharsets.UTF_8);
      // The response root carries the operation's response namespace and the XML schema instance
      // namespace.
      assertTrue(response, response.contains("<FND_USER xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"urn:vendor-example:schemas:user_info_find_user_response\">"));
      assertTrue(response, response.contains("<DESCRIPTION>Alain Prost</DESCRIPTION>"));
   }

   @Test
   public void arrayResultOfQuery() throws Exception
   {
      EjbMethodInvoker invoker = new EjbMethodInvoker("UserInfo", "FindUsers");
      byte[] query = xml("<FND_USER_QUERY><CONDITION><FND_USER><IDENTITY>OLD</IDENTITY></FND_USER></CONDITION></FND_USER_QUERY>");
      // The condition on IDENTITY OLD matches exactly one user.
      FndUserArray users = (FndUserArray) inApplication(() -> invoker.invoke(query, true));
      assertEquals(1, users.size());
      assertEquals("Former user", users.get(0).description.getValue());
      String response = new String(invoker.formatResponse(users), StandardCharsets.UTF_8);
      assertTrue(response, response.contains("<FND_USER_LIST "));
      assertTrue(response, response.contains("<IDENTITY>OLD</IDENTITY>"));
   }

   @Test
   public void asynchronousCallReturnsNothing() throws Exception
   {
      EjbMethodInvoker invoker = new EjbMethodInvoker("UserInfo", "FindUsers");
      // With false the call returns null, and formatting a null result also gives null.
      assertNull(inApplication(() -> invoker.invoke(xml("<FND_USER_QUERY/>"), false)));
      assertNull(invoker.formatResponse(null));
   }

   @Test
   public void parameterListWithNothingInTakesANewParameterList() throws Exception
   {
      // Builds the metadata directly, so an empty request element still yields a fresh parameter
      // list; three users are counted.
      EjbMethodInvoker invoker = new EjbMethodInvoker(TestOperationMeta.withParameterList("ParamListProbe", "CountUsers", ParamListProbe.Count.META));
      ParamListProbe.Count result = (ParamListProbe.Count) inApplication(() -> invoker.invoke(xml("<COUNT_USERS/>"), true));
      assertEquals(Long.valueOf(3), result.count.getValue());
   }

   @Test
   public void unknownHandlerOrOperation() throws Exception
   {
      // An unknown handler and an unknown operation give the same message, naming the handler.
      for (String[] name : new String[][] {{"NoSuchHandler", "FindUser"}, {"UserInfo", "NoSuchOperation"}})
      {
         try
         {
            new EjbMethodInvoker(name[0], name[1]);
            fail();
         }
         catch (SystemException e)
         {
            assertEquals("Operation Meta data for handler '" + name[0] + "' doesn't exist in the Meta Cache!", e.getMessage());
         }
      }
   }

   @Test
   public void lookupLocalEjbFindsTheHandlerBean() throws Exception
   {
      // The bean found implements the handler's local interface.
      Object bean = inApplication(() -> FndEjbUtil.lookupLocalEjb("UserInfo", ifs.fnd.log.LogMgr.getFrameworkLogger()));
      assertTrue(bean instanceof exampleapp.UserInfoLocal);
   }
}
