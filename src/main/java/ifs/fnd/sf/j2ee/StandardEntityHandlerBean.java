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
    * Marks the current context as inside this bean; the caller clears the mark when done.
    */
   private static FndJ2eeContext enter()
   {
      FndJ2eeContext ctx = FndJ2eeContext.getCurrentJ2eeContext();
      ctx.setInsideFndEntityBean(true);
      return ctx;
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.SUPPORTS)
   public void bulkGet(FndAbstractArray keyList, FndAbstractArray values) throws IfsException
   {
      FndJ2eeContext ctx = enter();
      try
      {
         new FndSqlStorage().bulkGet(keyList, values);
      }
      finally
      {
         ctx.setInsideFndEntityBean(false);
      }
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.MANDATORY)
   public FndAbstractArray bulkSave(FndAbstractArray entities) throws IfsException
   {
      FndJ2eeContext ctx = enter();
      try
      {
         return new FndSqlStorage().bulkSave(entities);
      }
      finally
      {
         ctx.setInsideFndEntityBean(false);
      }
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.MANDATORY)
   public FndAbstractArray bulkSave(FndAbstractArray entities, FndEntityState.Enum state) throws IfsException
   {
      FndJ2eeContext ctx = enter();
      try
      {
         return new FndSqlStorage().bulkSave(entities, state);
      }
      finally
      {
         ctx.setInsideFndEntityBean(false);
      }
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.MANDATORY)
   public void batchSave(FndBaseEntityView oldEntity, FndBaseEntityView newEntity, FndEntityState.Enum state) throws IfsException
   {
      FndJ2eeContext ctx = enter();
      try
      {
         new FndSqlStorage().batchSave(oldEntity, newEntity, state);
      }
      finally
      {
         ctx.setInsideFndEntityBean(false);
      }
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.SUPPORTS)
   public boolean exist(FndBaseEntityView entity) throws IfsException
   {
      FndJ2eeContext ctx = enter();
      try
      {
         return new FndSqlStorage().exist(entity);
      }
      finally
      {
         ctx.setInsideFndEntityBean(false);
      }
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.SUPPORTS)
   public FndBaseEntityView get(FndBaseEntityView entity) throws IfsException
   {
      FndJ2eeContext ctx = enter();
      try
      {
         return new FndSqlStorage().get(entity);
      }
      finally
      {
         ctx.setInsideFndEntityBean(false);
      }
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.SUPPORTS)
   public void query(FndQueryRecord queryRecord, FndAbstractArray result) throws IfsException
   {
      FndJ2eeContext ctx = enter();
      try
      {
         new FndSqlStorage().query(queryRecord, result);
      }
      finally
      {
         ctx.setInsideFndEntityBean(false);
      }
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.MANDATORY)
   public void save(FndBaseEntityView entity) throws IfsException
   {
      FndJ2eeContext ctx = enter();
      try
      {
         new FndSqlStorage().save(entity);
      }
      finally
      {
         ctx.setInsideFndEntityBean(false);
      }
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.MANDATORY)
   public void save(FndBaseEntityView entity, FndEntityState.Enum state) throws IfsException
   {
      FndJ2eeContext ctx = enter();
      try
      {
         new FndSqlStorage().save(entity, state);
      }
      finally
      {
         ctx.setInsideFndEntityBean(false);
      }
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.MANDATORY)
   public void getDefaults(FndBaseEntityView entity) throws IfsException
   {
      FndJ2eeContext ctx = enter();
      try
      {
         new FndSqlStorage().getDefaults(entity);
      }
      finally
      {
         ctx.setInsideFndEntityBean(false);
      }
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.SUPPORTS)
   public FndBaseEntityView populate(FndBaseEntityView entity) throws IfsException
   {
      FndJ2eeContext ctx = enter();
      try
      {
         return new FndSqlStorage().populate(entity);
      }
      finally
      {
         ctx.setInsideFndEntityBean(false);
      }
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.MANDATORY)
   public void importEntity(FndBaseEntityView entity) throws IfsException
   {
      FndJ2eeContext ctx = enter();
      try
      {
         new FndSqlStorage().importEntity(entity);
      }
      finally
      {
         ctx.setInsideFndEntityBean(false);
      }
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.MANDATORY)
   public PlsqlInvocation invoke(PlsqlInvocation plsqlInvocation) throws IfsException
   {
      FndJ2eeContext ctx = enter();
      try
      {
         return new FndPlsqlAccess().invoke(plsqlInvocation);
      }
      finally
      {
         ctx.setInsideFndEntityBean(false);
      }
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.SUPPORTS)
   public PlsqlInvocation invokeSelect(PlsqlInvocation plsqlInvocation) throws IfsException
   {
      FndJ2eeContext ctx = enter();
      try
      {
         return new FndPlsqlAccess().invokeSelect(plsqlInvocation);
      }
      finally
      {
         ctx.setInsideFndEntityBean(false);
      }
   }


   @Override
   @TransactionAttribute(TransactionAttributeType.SUPPORTS)
   public PlsqlInvocation invokeQuery(PlsqlInvocation plsqlInvocation) throws IfsException
   {
      FndJ2eeContext ctx = enter();
      try
      {
         return new FndPlsqlAccess().invokeQuery(plsqlInvocation);
      }
      finally
      {
         ctx.setInsideFndEntityBean(false);
      }
   }
}
