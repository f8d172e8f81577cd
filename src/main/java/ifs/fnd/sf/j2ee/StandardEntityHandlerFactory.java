/*
 * Provides the StandardEntityHandler for the current call. getHandler requires an executing
 * FndDependentBean and otherwise fails with IllegalStateException. lookupHandler uses that bean's
 * handler when there is one. Otherwise it looks the handler up in global JNDI, under the
 * application name from the meta cache.
 */
package ifs.fnd.sf.j2ee;

import ifs.fnd.base.SystemException;
import ifs.fnd.sf.j2ee.meta.FndJ2eeMetaCache;

import javax.naming.InitialContext;
import javax.naming.NamingException;

final class StandardEntityHandlerFactory
{
   private StandardEntityHandlerFactory()
   {
   }


   static StandardEntityHandler getHandler()
      throws SystemException
   {
      FndJ2eeContext ctx = FndJ2eeContext.getCurrentJ2eeContext();
      return ctx.getCurrentDependentBean().getStandardEntityHandler();
   }


   static StandardEntityHandler lookupHandler()
      throws SystemException
   {
      FndJ2eeContext ctx = FndJ2eeContext.getCurrentJ2eeContext();
      FndDependentBean bean = ctx.findCurrentDependentBean();
      if( bean != null )
         return bean.getStandardEntityHandler();
      else
      {
         try
         {
            String appName = FndJ2eeMetaCache.getApplication().getName();
            String jndiName = "java:global/" + appName + "/ifs-fnd-j2ee-ejb/Standard_Entity_Handler";
            // With application name "app", the lookup name is
            // "java:global/app/ifs-fnd-j2ee-ejb/Standard_Entity_Handler". A NamingException
            // becomes a SystemException.
            return (StandardEntityHandler)InitialContext.doLookup(jndiName);
         }
         catch( NamingException e )
         {
            throw new SystemException(e, "Could not lookup StandardEntityHandler");
         }
      }
   }
}
