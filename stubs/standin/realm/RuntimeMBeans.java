/*
 * Stands in for the application server's runtime MBeanServer, which the server binds in JNDI as
 * java:comp/env/jmx/runtime, and its security realm's AD authenticator MBean
 * Security:Name=myrealmADAuthenticator (attributes ControlFlag, Host, Port, SSLEnabled), which
 * ReauthenticationConfig reads. install() registers the MBean with the given values on a new
 * MBeanServer and makes this class the java.naming.factory.initial, without URL context
 * factories (a container's java: context would take the name first); its context knows that one
 * name only.
 */
package standin.realm;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class RuntimeMBeans implements InitialContextFactory
{
   private static final String JNDI_NAME = "java:comp/env/jmx/runtime";

   private static MBeanServer server;

   public interface ADAuthenticatorMBean
   {
      String getControlFlag();
      String getHost();
      int getPort();
      boolean getSSLEnabled();
   }

   public static class ADAuthenticator implements ADAuthenticatorMBean
   {
      private final String controlFlag;
      private final String host;
      private final int port;
      private final boolean sslEnabled;

      public ADAuthenticator(String controlFlag, String host, int port, boolean sslEnabled)
      {
         this.controlFlag = controlFlag;
         this.host = host;
         this.port = port;
         this.sslEnabled = sslEnabled;
      }

      public String getControlFlag() { return controlFlag; }
      public String getHost() { return host; }
      public int getPort() { return port; }
      public boolean getSSLEnabled() { return sslEnabled; }
   }

   public static synchronized void install(String controlFlag, String host, int port, boolean sslEnabled) throws Exception
   {
      server = MBeanServerFactory.newMBeanServer();
      server.registerMBean(new ADAuthenticator(controlFlag, host, port, sslEnabled),
                           new ObjectName("Security:Name=myrealmADAuthenticator"));
      System.setProperty(Context.INITIAL_CONTEXT_FACTORY, RuntimeMBeans.class.getName());
      System.clearProperty(Context.URL_PKG_PREFIXES);
   }

   @Override
   public Context getInitialContext(Hashtable<?, ?> env)
   {
      return (Context) Proxy.newProxyInstance(RuntimeMBeans.class.getClassLoader(), new Class<?>[] {Context.class}, (proxy, m, args) -> {
         if ("lookup".equals(m.getName()))
         {
            if (JNDI_NAME.equals(String.valueOf(args[0])))
               return server;
            throw new NameNotFoundException(String.valueOf(args[0]));
         }
         throw new OperationNotSupportedException(m.getName());
      });
   }
}
