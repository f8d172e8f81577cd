/*
 * Every public operation follows one pattern: it makes a fresh FndSqlStorage or FndPlsqlAccess and
 * runs the matching call through inside(), which sets the inside-bean flag on the thread's current
 * FndJ2eeContext for exactly that call. No state is kept between calls, so each call sees only its
 * arguments and the context. MANDATORY operations are bulkSave, batchSave, save, getDefaults,
 * importEntity and invoke; bulkGet, exist, get, query, populate, invokeSelect and invokeQuery are
 * SUPPORTS, so they also run without a transaction.
 */
package ifs.fnd.sf.j2ee;

import ifs.fnd.base.IfsException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndBaseEntityView;
import ifs.fnd.record.FndEntityState;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.services.plsqlserver.PlsqlInvocation;
import ifs.fnd.sf.storage.FndPlsqlAccess;
import ifs.fnd.sf.storage.FndSqlStorage;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

/**
 * The Standard_Entity_Handler bean: entity handlers and FndPlsqlAccess reach it through
 * FndJ2eeContext.getStandardStorageWrapper. Each call runs with the context marked as inside this
 * bean, so FndSqlStorage and FndPlsqlAccess below it do the work themselves instead of calling the
 * bean again. Operations whose callers convert a missing transaction (see
 * FndJ2eeContext.checkRuntimeException) are MANDATORY; the others are SUPPORTS.
 */
@Stateless(name = "Standard_Entity_Handler")
public class StandardEntityHandlerBean extends FndAbstractBean implements StandardEntityHandlerLocal
{
   /**
    * Work done by FndSqlStorage or FndPlsqlAccess inside this bean.
    */
   private interface Work<T>
   {
      /**
       * A java.util.function.Supplier cannot throw the checked IfsException, so this interface
       * lets the lambdas pass it through unchanged.
       */
      T run() throws IfsException;
   }

   /**
    * Runs the work with the current context marked as inside this bean, and clears the mark after.
    */
   private static <T> T inside(Work<T> work) throws IfsException
   {
      // The context is read once and kept, so the flag is cleared on the same object it was set
      // on.
      FndJ2eeContext ctx = FndJ2eeContext.getCurrentJ2eeContext();
      ctx.setInsideFndEntityBean(true);
      try
      {
         // The work's result, or null for void operations, is returned as is; an exception from
         // the work propagates after the finally block.
         return work.run();
      }
      finally
      {
         // Clearing in finally resets the flag even when the work throws, so later calls on this
         // context are not still treated as inside the bean.
         ctx.setInsideFndEntityBean(false);
      }
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.SUPPORTS)
   public void bulkGet(FndAbstractArray keyList, FndAbstractArray values) throws IfsException
   {
      // Void storage calls return null from the lambda only to fit Work<T>; bulkGet fills the
      // values array passed in.
      inside(() -> {
         new FndSqlStorage().bulkGet(keyList, values);
         return null;
      });
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.MANDATORY)
   public FndAbstractArray bulkSave(FndAbstractArray entities) throws IfsException
   {
      // A new FndSqlStorage is made for each call, matching the stateless bean.
      return inside(() -> new FndSqlStorage().bulkSave(entities));
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.MANDATORY)
   public FndAbstractArray bulkSave(FndAbstractArray entities, FndEntityState.Enum state) throws IfsException
   {
      // Same as the overload above, but passes the given entity state through to the storage.
      return inside(() -> new FndSqlStorage().bulkSave(entities, state));
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.MANDATORY)
   public void batchSave(FndBaseEntityView oldEntity, FndBaseEntityView newEntity, FndEntityState.Enum state) throws IfsException
   {
      inside(() -> {
         new FndSqlStorage().batchSave(oldEntity, newEntity, state);
         return null;
      });
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.SUPPORTS)
   public boolean exist(FndBaseEntityView entity) throws IfsException
   {
      // The boolean result is autoboxed through Work<Boolean> and unboxed on return.
      return inside(() -> new FndSqlStorage().exist(entity));
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.SUPPORTS)
   public FndBaseEntityView get(FndBaseEntityView entity) throws IfsException
   {
      return inside(() -> new FndSqlStorage().get(entity));
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.SUPPORTS)
   public void query(FndQueryRecord queryRecord, FndAbstractArray result) throws IfsException
   {
      inside(() -> {
         new FndSqlStorage().query(queryRecord, result);
         return null;
      });
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.MANDATORY)
   public void save(FndBaseEntityView entity) throws IfsException
   {
      inside(() -> {
         new FndSqlStorage().save(entity);
         return null;
      });
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.MANDATORY)
   public void save(FndBaseEntityView entity, FndEntityState.Enum state) throws IfsException
   {
      inside(() -> {
         new FndSqlStorage().save(entity, state);
         return null;
      });
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.MANDATORY)
   public void getDefaults(FndBaseEntityView entity) throws IfsException
   {
      inside(() -> {
         new FndSqlStorage().getDefaults(entity);
         return null;
      });
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.SUPPORTS)
   public FndBaseEntityView populate(FndBaseEntityView entity) throws IfsException
   {
      return inside(() -> new FndSqlStorage().populate(entity));
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.MANDATORY)
   public void importEntity(FndBaseEntityView entity) throws IfsException
   {
      inside(() -> {
         new FndSqlStorage().importEntity(entity);
         return null;
      });
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.MANDATORY)
   public PlsqlInvocation invoke(PlsqlInvocation plsqlInvocation) throws IfsException
   {
      // invoke is MANDATORY, so a call without a running transaction is refused by the container
      // before the PL/SQL runs.
      return inside(() -> new FndPlsqlAccess().invoke(plsqlInvocation));
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.SUPPORTS)
   public PlsqlInvocation invokeSelect(PlsqlInvocation plsqlInvocation) throws IfsException
   {
      // invokeSelect and invokeQuery below are SUPPORTS, unlike invoke, so they can run with or
      // without a transaction.
      return inside(() -> new FndPlsqlAccess().invokeSelect(plsqlInvocation));
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.SUPPORTS)
   public PlsqlInvocation invokeQuery(PlsqlInvocation plsqlInvocation) throws IfsException
   {
      return inside(() -> new FndPlsqlAccess().invokeQuery(plsqlInvocation));
   }
}
