/*
 * Base for implementation beans: rollback marks the container transaction rollback-only instead of
 * rolling back directly, and beforeCall and afterCall do nothing.
 */
package ifs.fnd.sf.j2ee;

import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;

/**
 * Base class for ImplementationBeans.
 */
public class FndImplementationBean extends FndDependentBean
{
   @Override
   protected final void rollback()
   {
      try
      {
         sessionContext.setRollbackOnly();
         Logger dbLog = LogMgr.getDatabaseLogger();
         if( dbLog.info )
            dbLog.info("Transaction rolled back");
      }
      catch (IllegalStateException e)
      {
         if (log.info)
            log.info("Ignored IllegalStateException during rollback(): &1", e.toString());
      }
   }


   protected final void beforeCall()
   {
   }


   protected final void afterCall()
   {
   }
}
