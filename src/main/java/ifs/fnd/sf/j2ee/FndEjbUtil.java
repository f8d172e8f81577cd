/*
 * Looks up a local activity EJB in the application-scoped JNDI namespace, under module
 * "server-ejb", for example "java:app/server-ejb/X".
 */
package ifs.fnd.sf.j2ee;

import ifs.fnd.log.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public final class FndEjbUtil
{
   public static FndActivityLocal lookupLocalEjb( String beanName, Logger log ) throws NamingException
   {
      String moduleName = "server-ejb";
      String jndiName = "java:app/" + moduleName + '/' + beanName;

      if( log.debug )
         log.debug("Looking up local EJB \"&1\"", jndiName);

      try
      {
         return (FndActivityLocal)InitialContext.doLookup(jndiName);
      }
      catch( NamingException x )
      {
         // The NamingException is logged and swallowed, so callers get null and must check for it
         // despite the throws clause.
         log.error(x, "Local EJB &1 not found.", jndiName);
         return null;
      }
   }
}
