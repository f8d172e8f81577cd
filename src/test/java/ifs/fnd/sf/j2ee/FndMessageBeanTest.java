package ifs.fnd.sf.j2ee;

import static org.junit.Assert.fail;

import ifs.fnd.entities.fnduser.FndUser;
import ifs.fnd.entities.fnduser.FndUserCache;
import ifs.fnd.log.LogMgr;
import ifs.fnd.record.serialization.FndSerializationUtil;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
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
   private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
   private static PrintStream err;

   @BeforeClass
   public static void start()
   {
      AppServer.start();
      err = System.err;
      System.setErr(new PrintStream(new OutputStream()
      {
         @Override
         public void write(int b)
         {
            err.write(b);
            synchronized (log)
            {
               log.write(b);
            }
         }
      }, true));
      LogMgr.setDefaultLevel(LogMgr.translateLogLevel("INFO"));
   }

   @AfterClass
   public static void restore()
   {
      LogMgr.setDefaultLevel(LogMgr.UNDEFINED);
      System.setErr(err);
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
      for (int i = 0; i < 100; i++)
      {
         synchronized (log)
         {
            if (log.toString("UTF-8").contains(awaited))
               return;
         }
         Thread.sleep(100);
      }
      fail("Not logged: " + awaited);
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
