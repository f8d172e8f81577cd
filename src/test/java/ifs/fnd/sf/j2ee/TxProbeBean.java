/*
 * Activity bean that probes how the framework sees transactions and implementation beans when it
 * calls TxWorker. After construction it registers the injected worker by class, so
 * getImplementationBean can return it. Its methods gather the transaction each worker method sees
 * under a different attribute, mark rollback through the worker, ask for an unregistered bean, and
 * save a user with no transaction.
 */
package ifs.fnd.sf.j2ee;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.entities.fnduser.FndUser;
import ifs.fnd.entities.fnduser.FndUserHandlerFactory;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless(name = "TxProbe")
public class TxProbeBean extends FndActivityBean implements TxProbeLocal
{
   @EJB
   private TxWorkerLocal worker;

   @PostConstruct
   void register()
   {
      // Pairs the worker's class with the injected instance, which
      // rollbackThroughImplementationBean expects to get back.
      addReferencedBean(TxWorkerBean.class, worker);
   }

   @Override
   public String[] getOperations()
   {
      return new String[0];
   }

   @Override
   @TransactionAttribute(TransactionAttributeType.REQUIRED)
   public Map<String, Object> nested(FndContext ctx)
   {
      Map<String, Object> seen = new HashMap<>();
      seen.put("outer", FndJ2eeContext.getCurrentJ2eeContext().getCurrentTransaction());
      seen.put("REQUIRED", worker.required());
      seen.put("REQUIRES_NEW", worker.requiresNew());
      seen.put("MANDATORY", worker.mandatory());
      seen.put("SUPPORTS", worker.supports());
      seen.put("NOT_SUPPORTED", worker.notSupported());
      seen.put("none", worker.unannotated());
      seen.put("context", worker.context());
      return seen;
   }

   @Override
   @TransactionAttribute(TransactionAttributeType.REQUIRED)
   public boolean[] rollbackThroughImplementationBean(FndContext ctx) throws IfsException
   {
      TxWorkerLocal bean = (TxWorkerLocal) FndJ2eeContext.getCurrentJ2eeContext().getImplementationBean(TxWorkerBean.class);
      boolean before = sessionContext.getRollbackOnly();
      bean.markRollback();
      // Holds whether the looked-up bean is the injected one, then the rollback-only flag before
      // and after markRollback.
      return new boolean[] {bean == worker, before, sessionContext.getRollbackOnly()};
   }

   @Override
   @TransactionAttribute(TransactionAttributeType.REQUIRED)
   public String missingImplementationBean(FndContext ctx)
   {
      try
      {
         // String has no registered bean, so the message of the SystemException raised here is
         // returned to the caller.
         FndJ2eeContext.getCurrentJ2eeContext().getImplementationBean(String.class);
         return null;
      }
      catch (SystemException e)
      {
         return e.getMessage();
      }
   }

   @Override
   @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
   public void saveWithoutTransaction(FndContext ctx) throws IfsException
   {
      FndUser user = new FndUser();
      user.identity.setValue("NEWUSER");
      // Runs under NOT_SUPPORTED, so the save finds no transaction; FndJ2eeContextTest expects the
      // SystemException this raises.
      FndUserHandlerFactory.getHandler().save(user);
   }
}
