/*
 * Stands in for the application server's global JNDI names that FndDataSource and
 * FndConnectionFactory look up in application ifsapp-main: jdbc/fndbas, jdbc/fndbasXA and
 * BatchProcessorFactory are the OpenEJB resources of these ids (see AppServer). Any other name goes
 * to OpenEJB's own client context. AppServer makes this the java.naming.factory.initial.
 */
package standin.container;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.apache.openejb.core.LocalInitialContextFactory;
import org.apache.openejb.loader.SystemInstance;
import org.apache.openejb.spi.ContainerSystem;

public class ServerNames implements InitialContextFactory
{
   private static final Set<String> RESOURCES = new HashSet<>(Arrays.asList("jdbc/fndbas", "jdbc/fndbasXA", "BatchProcessorFactory"));

   @Override
   public Context getInitialContext(Hashtable<?, ?> env) throws NamingException
   {
      Context client = new LocalInitialContextFactory().getInitialContext(env);
      return (Context) Proxy.newProxyInstance(ServerNames.class.getClassLoader(), new Class<?>[] {Context.class}, (proxy, m, args) -> {
         if ("lookup".equals(m.getName()) && RESOURCES.contains(String.valueOf(args[0])))
            return SystemInstance.get().getComponent(ContainerSystem.class).getJNDIContext().lookup("openejb/Resource/" + args[0]);
         try
         {
            return m.invoke(client, args);
         }
         catch (InvocationTargetException e)
         {
            throw e.getCause();
         }
      });
   }
}
