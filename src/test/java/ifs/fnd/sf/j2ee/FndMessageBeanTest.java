package ifs.fnd.sf.j2ee;

import ifs.fnd.entities.fnduser.FndUser;
import ifs.fnd.entities.fnduser.FndUserCache;
import ifs.fnd.record.serialization.FndSerializationUtil;

import java.sql.PreparedStatement;

import javax.jms.Connection;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.container.AppServer;
import standin.oracle.OracleStandIn;

/**
 * FndMessages sent over ActiveMQ to the example's message bean UserMessage in the container. The
 * bean logs what its invoke gets on the resource adapter's threads, so the log is read from
 * System.err.
 */
public class FndMessageBeanTest
{
   @BeforeClass
   public static void start()
   {
      AppServer.start();
      StderrLog.start("INFO");
   }

   @AfterClass
   public static void restore()
   {
      StderrLog.stop();
   }

   /**
    * Sends an FndMessage about the user to the example's queue and waits until the bean has
    * logged the given text.
    */
   private static void send(String operation, String runAs, String user, String awaited) throws Exception
   {
      FndUser body = new FndUser();
      body.identity.setValue(user);
      try (Connection c = FndConnectionFactory.DEFAULT.getConnectionFactory().createConnection())
      {
         Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
         ObjectMessage m = s.createObjectMessage(new FndMessage(runAs, FndSerializationUtil.formatRecord(body)));
         m.setStringProperty("Operation", operation);
         s.createProducer(s.createQueue("UserMessageQueue")).send(m);
      }
      StderrLog.await(awaited);
   }

   private static void grantImpersonate(boolean grant) throws Exception
   {
      try (java.sql.Connection c = OracleStandIn.get().getConnection();
           PreparedStatement ps = c.prepareStatement(grant
              ? "INSERT INTO system_privilege_grant (role, privilege) VALUES ('DEVELOPER', 'IMPERSONATE USER')"
              : "DELETE FROM system_privilege_grant WHERE role = 'DEVELOPER' AND privilege = 'IMPERSONATE USER'"))
      {
         ps.executeUpdate();
      }
      FndUserCache.clearCache();
   }

   @Test
   public void messageReachesInvokeAsRunAsIdentityOnlyWithImpersonatePrivilege() throws Exception
   {
      send("Notify", "IFSAPP", "JACKIE", "UserMessage Notify on user JACKIE run by " + AppServer.USER);
      grantImpersonate(true);
      try
      {
         send("Welcome", "IFSAPP", "JACKIE", "UserMessage Welcome on user JACKIE run by IFSAPP");
      }
      finally
      {
         grantImpersonate(false);
      }
   }
}
