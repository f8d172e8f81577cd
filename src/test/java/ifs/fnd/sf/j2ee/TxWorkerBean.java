/*
 * Implementation bean whose methods each report the current framework transaction under a
 * different container transaction attribute, so a caller can compare them with its own. context
 * reports the current framework context, and markRollback marks the transaction for rollback
 * through the base class.
 */
package ifs.fnd.sf.j2ee;

import ifs.fnd.base.FndContext;
import ifs.fnd.sf.storage.FndTransaction;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless(name = "TxWorker")
public class TxWorkerBean extends FndImplementationBean implements TxWorkerLocal
{
   /**
    * Reads the transaction that the current J2EE context holds at the moment of the call.
    */
   private static FndTransaction current()
   {
      return FndJ2eeContext.getCurrentJ2eeContext().getCurrentTransaction();
   }

   @Override
   @TransactionAttribute(TransactionAttributeType.REQUIRED)
   public FndTransaction required()
   {
      return current();
   }

   @Override
   @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
   public FndTransaction requiresNew()
   {
      return current();
   }

   @Override
   @TransactionAttribute(TransactionAttributeType.MANDATORY)
   public FndTransaction mandatory()
   {
      return current();
   }

   @Override
   @TransactionAttribute(TransactionAttributeType.SUPPORTS)
   public FndTransaction supports()
   {
      return current();
   }

   @Override
   @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
   public FndTransaction notSupported()
   {
      return current();
   }

   /**
    * No annotation, so the container's default attribute applies.
    */
   @Override
   public FndTransaction unannotated()
   {
      return current();
   }

   @Override
   public FndContext context()
   {
      return FndContext.getCurrentContext();
   }

   @Override
   @TransactionAttribute(TransactionAttributeType.REQUIRED)
   public void markRollback()
   {
      rollback();
   }
}
