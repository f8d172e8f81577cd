/*
 * Looks up a local EJB through JNDI under the name "<application>/<bean>/local", taking the
 * application name from the metadata cache and falling back to "ifsapp" when it is empty.
 */
package ifs.fnd.webservices;

import ifs.fnd.log.Logger;
import ifs.fnd.sf.j2ee.FndActivityLocal;
import ifs.fnd.sf.j2ee.meta.FndJ2eeMetaCache;
import ifs.fnd.util.Str;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Utility methods to look up an EJB
 */
public class EjbUtils
{
   private EjbUtils()
   {
   }

   public static FndActivityLocal lookupAnnotatedBean(String beanName, Logger log) throws NamingException
   {
      // Note: local, not remote interface required
      InitialContext ctx = new InitialContext();
      String appName = FndJ2eeMetaCache.getApplication().getName();

      if (Str.isEmpty(appName))
      {
         if (log.warning)
            log.warning("Application name not defined in Meta Cache; setting 'ifsapp'");

         appName = "ifsapp";
      } else
      {
         if (log.debug)
            log.debug("EAR application name set to '&1'", appName);
      }

      // For example, application "ifsapp" and bean "MyBean" give "ifsapp/MyBean/local".
      String jndiName = appName + "/" + beanName + "/local";

      if (log.debug)
      {
         log.debug("Looking up local EJB \"" + jndiName + "\"");
      }

      // Lookup failures propagate as NamingException; a bound object that is not an
      // FndActivityLocal throws ClassCastException.
      return (FndActivityLocal)ctx.lookup(jndiName);
   }
}
