/*
 * Stands in for the application server: boots the embeddable OpenEJB with the framework's EJB
 * module (ifs-fnd-j2ee-ejb: the main classes) and the application's module (server-ejb: the test
 * classes, which hold the example application), as application ifsapp-main. The names the
 * framework looks up are bound to the Oracle stand-in (jdbc/fndbas, jdbc/fndbasXA) and to an
 * ActiveMQ connection factory on an in-memory broker (BatchProcessorFactory). Unauthenticated calls
 * run as USER. One container per JVM at a time; start() returns the running one.
 */
package standin.container;

import ifs.fnd.sf.j2ee.FndStartupBean;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;

public final class AppServer
{
   public static final String APPLICATION = "ifsapp-main";
   /** The caller principal of calls made without a login: an FND user of the stand-in. */
   public static final String USER = "ALAIN";

   private static EJBContainer container;

   private AppServer()
   {
   }

   public static synchronized EJBContainer start()
   {
      if (container == null)
      {
         System.setProperty("fnd.applicationName", APPLICATION);
         System.setProperty(Context.INITIAL_CONTEXT_FACTORY, ServerNames.class.getName());
         System.setProperty("org.apache.activemq.SERIALIZABLE_PACKAGES", "ifs,java");
         Properties p = new Properties();
         p.put(EJBContainer.APP_NAME, APPLICATION);
         p.put(EJBContainer.MODULES, new File[] {classDir(FndStartupBean.class), classDir(AppServer.class)});
         for (String ds : new String[] {"jdbc/fndbas", "jdbc/fndbasXA"})
            p.put(ds, "new://Resource?type=javax.sql.DataSource&class-name=standin.oracle.OracleStandIn&factory-name=get");
         // One resource adapter, on an in-memory broker, for the connection factory and the message beans.
         String amq = "Default JMS Resource Adapter";
         p.put(amq, "new://Resource?type=ActiveMQResourceAdapter");
         p.put(amq + ".BrokerXmlConfig", "broker:(vm://localhost)?useJmx=false&persistent=false");
         p.put(amq + ".ServerUrl", "vm://localhost");
         p.put("BatchProcessorFactory", "new://Resource?type=javax.jms.ConnectionFactory");
         p.put("security", "new://SecurityService?type=SecurityService");
         p.put("security.defaultUser", USER);
         // The client names <application>/<bean>/local that EjbUtils looks up.
         p.put("openejb.jndiname.format", APPLICATION + "/{ejbName}/{interfaceType.annotationNameLC}");
         container = EJBContainer.createEJBContainer(p);
      }
      return container;
   }

   public static synchronized void stop()
   {
      if (container != null)
      {
         container.close();
         container = null;
      }
   }

   /**
    * A bean of the application by its global name, e.g. lookup("server-ejb", "UserInfo").
    */
   @SuppressWarnings("unchecked")
   public static <T> T lookup(String module, String bean) throws NamingException
   {
      return (T) start().getContext().lookup("java:global/" + APPLICATION + "/" + module + "/" + bean);
   }

   /**
    * The container's transaction manager, for a caller's own transaction around bean calls and for
    * the stand-in database's session of a transaction.
    */
   public static TransactionManager transactionManager()
   {
      return SystemInstance.get().getComponent(TransactionManager.class);
   }

   private static File classDir(Class<?> cls)
   {
      try
      {
         return new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI());
      }
      catch (URISyntaxException e)
      {
         throw new IllegalStateException(e);
      }
   }
}
