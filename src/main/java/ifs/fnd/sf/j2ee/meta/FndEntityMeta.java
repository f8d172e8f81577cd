/*
 * Describes one entity: its name, its record meta, the attribute metas declared by its view, and
 * the database columns of those attributes. Instances come only from the nested Builder. The
 * Builder instantiates view records by class name and registers the root entity of each view. It
 * then follows the public final aggregate and array fields of each view into their element
 * records, recursively. For each entity, it reads the public static final FndAttributeMeta fields
 * of the view's nested Meta class. The Builder accumulates visited views and entities across
 * calls, so one Builder gathers the entities of many views.
 */
package ifs.fnd.sf.j2ee.meta;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.base.SystemException;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndAbstractAggregate;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.serialization.FndUtil;
import ifs.fnd.service.Util;
import ifs.fnd.util.Str;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FndEntityMeta
{
   static class Builder
   {
      /**
       * Resolved once when Builder is initialised. A failure surfaces as IfsRuntimeException and
       * makes the Builder class unusable.
       */
      private static final Class<?> FND_AGGR_CLS = loadClass("ifs.fnd.record.FndAbstractAggregate");
      private static final Class<?> FND_ARR_CLS  = loadClass("ifs.fnd.record.FndAbstractArray");

      private static Class<?> loadClass(String name)
      {
         try
         {
            return Class.forName(name);            
         }
         catch (ClassNotFoundException ex)
         {
            throw new IfsRuntimeException(ex, "Cannot load class '&1'", name);
         }
      }
      
      /**
       * Class names of visited view records. This set stops the recursion on views that refer back
       * to each other and avoids rescanning shared views.
       */
      private Set<String>               views     = Util.newHashSet();
      /**
       * Keyed by entity name and sorted. Finding the same entity again replaces the earlier entry
       * with a freshly built one.
       */
      private Map<String, FndEntityMeta> entityMap = Util.newTreeMap();
      private Logger                     log       = LogMgr.getClassLogger(FndEntityMeta.class);
      
      Map<String, FndEntityMeta> getEntityMap()
      {
         return entityMap;
      }
      
      ArrayList<FndEntityMeta> getEntityList()
      {
         // A trimmed copy in entity-name order. Later changes to the map do not affect it.
         ArrayList<FndEntityMeta> list = new ArrayList<FndEntityMeta>(entityMap.values());
         list.trimToSize();
         return list;
      }

      void addEntities(FndRecordMeta viewMeta) throws IfsException
      {
         // A null meta, an empty view class name or an already visited class returns without
         // changes.
         if (viewMeta == null)
            return;
         
         String viewClsName = viewMeta.getViewClassName();
         
         if (Str.isEmpty(viewClsName))
            return;

         if (views.contains(viewClsName))
            return;
         
         // The instance is needed only to read its meta and the values of its aggregate and array
         // fields.
         FndAbstractRecord view = FndUtil.newRecord(viewClsName);
         addEntities(0, view);
      }

      private void addEntities(int level, FndAbstractRecord view) throws IfsException
      {
         if (view == null)
            return;

         // The view is marked as visited before its fields are scanned, so a field that leads back
         // to this class is skipped at the visited check below.
         views.add(view.getClass().getName());

         if (log.debug)
            log.debug("[&1] Checking view '&2'...", level, view.getClass().getName());

         FndRecordMeta viewMeta = view.getMeta();

         if (viewMeta != null)
         {
            // The entity comes from the root meta, so nested views sharing a root register the
            // same entity name.
            FndRecordMeta rootView = viewMeta.getRootMeta();
            if (rootView.isEntity())
            {
               String entity = rootView.getEntity();
               
               if (log.debug)
                  log.debug("[&1] Found entity '&2'.", level, entity);

               entityMap.put(entity, build(rootView));
            }
         }

         try
         {
            // getFields returns only public fields, including inherited ones. The filter below
            // keeps only final instance fields.
            Field[] fields = view.getClass().getFields();   

            for (Field fld : fields)
            {
               int modifiers = fld.getModifiers();

               if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers) || !Modifier.isFinal(modifiers)) 
                  continue;

               Class<?> fldType  = fld.getType();
               boolean isAggr = FND_AGGR_CLS.isAssignableFrom(fldType); 
               boolean isArr  = FND_ARR_CLS.isAssignableFrom(fldType); 

               if (isAggr || isArr)
               {
                  if (log.debug)
                     log.debug("[&1] Found &2 field '&3'", level, (isAggr ? "aggregate" : "array"), fld.getName());

                  FndAbstractRecord rec;

                  // For an aggregate the template record is inspected. For an array a new element
                  // record is created. Either way, the recursion descends one level.
                  if (isAggr)
                  {
                     FndAbstractAggregate aggr = (FndAbstractAggregate) fld.get(view);
                     rec = FndAttributeInternals.getTemplateRecord(aggr);
                  }
                  else if (isArr)
                  {
                     FndAbstractArray arr = (FndAbstractArray) fld.get(view);
                     rec = arr.newRecord();
                  }
                  else
                     throw new SystemException("We should never be here!");

                  // Records already visited are skipped here, before the recursive call.
                  if (views.contains(rec.getClass().getName()))
                     continue;

                  addEntities(level+1, rec);
               }               
            }
         }
         catch (IllegalArgumentException | IllegalAccessException e)
         {
            // Reflection failures are logged with their depth and rethrown as SystemException.
            log.error(e, "Exception in addEntities() at level #&1", level);
            throw new SystemException(e, "&1", e.getMessage());
         }
      }

      @SuppressWarnings({ "rawtypes", "unchecked" })
      private void fetchAttributesMeta(FndEntityMeta entityMeta) throws IfsException
      {
         // The "$" separates a nested class in its binary name. For a view class a.b.V this loads
         // a.b.V$Meta.
         String clsName = entityMeta.meta.getViewClassName() + "$Meta";
         String fldName = null;

         try
         {
            Class cls = Class.forName(clsName);
            int modifiers = cls.getModifiers();

            // The nested class is rejected if it is abstract, an interface, not public or not
            // static.
            if (Modifier.isAbstract(modifiers))
               throw new SystemException("Class '&1' is not an abstract class", cls.getName());

            if (Modifier.isInterface(modifiers))
               throw new SystemException("Class '&1' is an interface", cls.getName());

            if (!Modifier.isPublic(modifiers))
               throw new SystemException("Class '&1' is not public", cls.getName());

            if (!Modifier.isStatic(modifiers))
               throw new SystemException("Class '&1' is not static", cls.getName());

            entityMeta.attribs = new ArrayList<FndAttributeMeta>();
            entityMeta.dbColumns = new ArrayList<String>();
            // getDeclaredFields sees only fields declared in the Meta class itself. The exact type
            // comparison below also skips fields of FndAttributeMeta subclasses.
            Field[] fields = cls.getDeclaredFields();

            for (Field field : fields)
            {
               modifiers = field.getModifiers();

               if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers))
               {
                  if (FndAttributeMeta.class == field.getType())
                  {
                     fldName = field.getName();

                     // Static fields are read with a null receiver.
                     FndAttributeMeta attrMeta = (FndAttributeMeta) field.get(null);
                     entityMeta.attribs.add(attrMeta);
                     String colName = attrMeta.getColumn();
                     // Attributes without a column name go into attribs but not dbColumns, so
                     // dbColumns can be shorter than attribs.
                     if (!Str.isEmpty(colName))
                        entityMeta.dbColumns.add(colName);
                  }
               }
            }
         }
         catch (ClassNotFoundException ex)
         {
            throw new SystemException(ex, "Class '&1' not found", clsName);
         }
         catch (IllegalAccessException ex)
         {
            // fldName names the last field attempted, or is null if the failure happened before
            // any field was read.
            throw new SystemException(ex, "Cannot fetch field '&1' from class '&2'", fldName, clsName);
         }
         
         entityMeta.attribs.trimToSize();
         entityMeta.dbColumns.trimToSize();
      }

      private FndEntityMeta build(FndRecordMeta view) throws IfsException
      {
         FndEntityMeta entityMeta = new FndEntityMeta();
         // The entity name is taken from the given meta, which for callers here is the root meta.
         entityMeta.meta          = view;
         entityMeta.name          = view.getEntity();

         fetchAttributesMeta(entityMeta);

         return entityMeta;
      }
   }
   
   private String   name;
   private FndRecordMeta meta;
   private ArrayList<FndAttributeMeta> attribs;
   private ArrayList<String> dbColumns;
   
   /**
    * A private constructor, so only Builder creates instances and fills their fields.
    */
   private FndEntityMeta()
   {
   }
   
   public String getName()
   {
      return name;
   }
   
   /**
    * Returns the record meta for this entity
    */
   public FndRecordMeta getRecordMeta()
   {
      return meta;
   }
   
   /**
    * Returns the name of the database view for this entity
    */
   public String getDbViewName()
   {
      return meta.getTable();
   }

   public List<FndAttributeMeta> getAttributesMeta()
   {
      return Collections.unmodifiableList(attribs);
   }
   
   public List<String> getDbAttributes()
   {
      return Collections.unmodifiableList(dbColumns);
   }
   
   @Override
   public String toString()
   {
      // For example, entity "E" with attributes "A" and "B" renders as "E [A,B]". With no
      // attributes it renders as "E []".
      StringBuilder buf = new StringBuilder();
      buf.append(name).append(" [");
      
      boolean first = true;
      for (FndAttributeMeta attr : attribs)
      {
         if (!first)
            buf.append(",");
         
         buf.append(attr.getName());
         first = false;
      }
      buf.append("]");
      
      return buf.toString();
   }
}
