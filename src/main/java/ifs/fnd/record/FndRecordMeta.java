package ifs.fnd.record;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.SystemException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.serialization.FndUtil;
import ifs.fnd.util.Str;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  Class describing a record.
 */
public final class FndRecordMeta implements Serializable
{
   private String                      module;
   private String                      pkg = null;
   private String                      type;
   private String                      table;
   private String                      lobTable;
   private String                      entity;
   private String                      plsqlPackage;
   private String                      dataSource;
   private String                      viewClassName;
   private Boolean                     hasPersistentParts;
   private FndCompoundReferenceMeta    primaryKey;
   private List<FndFilter>             filters;
   private FndRecordMeta               superMeta;
   private FndStereotypeFilter         stereotypeFilter;
   private boolean                     isParameterListView;
   private String                      definition;
   private boolean                     isOptional;
   private boolean                     isReadOnly;
   private String                      termPath;
   private volatile List<FndRecordFieldMeta> recordFields;

   /**
    * Sentinel stored in primaryKey once the lookup finds no key anywhere in the super chain, so
    * later calls skip the walk. It is matched by identity only.
    */
   private static final FndCompoundReferenceMeta NULL_PRIMARY_KEY = 
                                     new FndCompoundReferenceMeta(null, null, null);

   // Private methods
   private void copyFieldsFromSuper(FndRecordMeta superMeta)
   {
      // Storage-related settings are inherited. Type, package, term path, view class name, filters
      // and primary key are not.
      module       = superMeta.module;
      table        = superMeta.table;
      entity       = superMeta.entity;
      plsqlPackage = superMeta.plsqlPackage;
      lobTable     = superMeta.lobTable;
      dataSource   = superMeta.dataSource;
      isReadOnly   = superMeta.isReadOnly;
   }

   /**
    *  Constructs a non-persistent record meta data object.
    *  @param  type the class-naming type of the record.
    */
   public FndRecordMeta(String type)
   {
      this.type = type;
   }

   /**
    *  Constructs a non-persistent record meta data object.
    *  @param  pkg  the package of the record.
    *  @param  type the class-naming type of the record.
    */   
   public FndRecordMeta(String pkg, String type)
   {
      this(type);
      this.pkg = pkg;
   }

   /**
    *  Constructs a non-persistent record meta data object
    *  inheriting from another FndRecordMeta object.
    *  @param  superMeta the FndRecordMeta object of the super class.
    *  @param  pkg  the package of the record.
    *  @param  type the class-naming type of the record.
    */   
   public FndRecordMeta(FndRecordMeta superMeta,  String pkg, String type)
   {
      this(pkg, type);
      this.superMeta = superMeta;
      // Runs after this(pkg, type), so the super's values are added to an object that already has
      // its own package and type. hasPersistentParts stays null and is resolved lazily through the
      // super meta.
      copyFieldsFromSuper(superMeta);
   }

   /** 
    *  Constructs a persistent record meta data object.
    *  @param  pkg     the logical module name.
    *  @param  type    the logical entity name.
    *  @param  table   the name of the view corresponding to this record.
    */
   public FndRecordMeta(String pkg, String type, String table)
   {
      this(pkg, type);
      this.table         = table;
      // Table-based constructors set this eagerly. All other constructors leave it null, and
      // hasPersistentParts() then resolves it.
      hasPersistentParts = Boolean.TRUE;
   }

   /** 
    *  Constructs a persistent detail record meta data object.
    *  @param  pkg     the logical module name.
    *  @param  type    the logical entity name.
    *  @param  table   the name of the view corresponding to this record.
    *  @param  sqlStorage <i>Ignored, but at the moment that is OK!</i>
    */
   public FndRecordMeta(String pkg, String type, String table, boolean sqlStorage)
   {
      this(pkg, type, table);
   }

   /** 
    *  Constructs a persistent record meta data object.
    *  @param  module
    *  @param  pkg     the name of the logical module.
    *  @param  type    the name of the logical entity.
    *  @param  table   the name of the view corresponding to this record.
    *  @param  entity  the name of the source LU or LU-COMPLEMENT.
    */
   public FndRecordMeta(String module, String pkg, String type, String table, String entity)
   {
      this(pkg, type, table);
      this.module = module;
      this.entity = entity;
   }

   /** 
    *  Constructs a persistent detail record meta data object.
    *  @param  module
    *  @param  pkg     the name of the logical module.
    *  @param  type    the name of the logical entity.
    *  @param  table   the name of the view corresponding to this record.
    *  @param  entity  the name of the source LU or LU-COMPLEMENT.
    */
   public FndRecordMeta(String module, String pkg, String type, String table, String entity, boolean sqlStorage)
   {
      this(module, pkg, type, table, entity);
   }

   /** 
    *  Constructs a persistent record meta data object.
    *  @param  module
    *  @param  pkg     the name of the logical module.
    *  @param  type    the name of the logical entity.
    *  @param  table   the name of the view corresponding to this record.
    *  @param  entity  the name of the source LU or LU-COMPLEMENT.
    *  @param  filter
    */
   public FndRecordMeta(String module, String pkg, String type, String table, String entity, boolean sqlStorage, FndStereotypeFilter filter)
   {
      this(module, pkg, type, table, entity); 

      if (filter != null)
         addFilter(filter);
   }

   /** 
    *  Constructs a persistent record meta data object.
    *  @param  module
    *  @param  pkg     the name of the logical module.
    *  @param  type    the name of the logical entity.
    *  @param  table   the name of the view corresponding to this record.
    *  @param  entity  the name of the source LU or LU-COMPLEMENT.
    *  @param  filter
    */
   public FndRecordMeta(String module, String pkg, String type, String table, String entity, FndStereotypeFilter filter)
   {
      this(module, pkg, type, table, entity); 

      if (filter != null)
         addFilter(filter);
   }

   /** 
    *  Constructs a record meta data object for a record with assided stored procedures.
    *  @param  module
    *  @param  pkg     the name of the logical module.
    *  @param  type    the name of the logical entity.
    *  @param  table   the name of the view corresponding to this record.
    *  @param  entity  the name of the source LU or LU-COMPLEMENT.
    *  @param  plsqlPackage
    */
   public FndRecordMeta(String module, String pkg, String type, String table, String entity, String plsqlPackage)
   {
      this(module, pkg, type, table, entity);
      this.plsqlPackage = plsqlPackage;
   }

   public FndRecordMeta(String module, String pkg, String type, String table, String entity, String plsqlPackage, String lobTable)
   {
      this(module, pkg, type, table, entity, plsqlPackage);
      this.lobTable = lobTable;
   }

   public FndRecordMeta setDataSource(String dataSource)
   {
      this.dataSource = dataSource;
      return this;
   }

   public String getDataSource()
   {
      return dataSource;
   }

   /**
    * Set the name of the view class generated for this record.
    **/
   public FndRecordMeta setViewClassName(String className)
   {
      viewClassName = className;
      return this;
   }

   public String getViewClassName()
   {
      return viewClassName;
   }

   /**
    * Marks this record type as a View Meta for Parameter lists.
    */
   public FndRecordMeta setParameterListView()
   {
      isParameterListView = true;
      return this;
   }

   public boolean isParameterListView()
   {
      return isParameterListView;
   }

   /**
    *  Returns the name of the package of this type of data.
    */
   public String getPackage()
   {
      return pkg;
   }

   public String getModule()
   {
     return module;
   }

   public void setPackage(String pkg)
   {
      // Only fills a package that is still unset; later calls are ignored.
      if (this.pkg == null)
         this.pkg = pkg;
   }
   /**
    *  Returns the name (class-naming) of this type of data.
    */
   public String getType()
   {
      return type;
   }

   public void setType(String type)
   {
      // Only fills a type that is still unset; later calls are ignored.
      if (this.type == null)
         this.type = type;
   }

   /**
    *  Returns the name of the table associated with this type of data.
    */
   public String getTable()
   {
	 // The custom field provider, when present, may return a different view for this entity.
	 // isPersistent() and getLobTable() use the raw table field, not this result.
	 IFndCustomFieldProvider customFieldProvider = FndContext.getCurrentContext().getCustomFieldProvider();
	 if (customFieldProvider != null)
		 return customFieldProvider.getView(this.entity, table);
     return table;
   }

   /**
    *  Returns the name of the entity (LU or LU-complement) associated with this type of data.
    */
   public String getEntity()
   {
      return entity;
   }

   /**
    *  Returns the name of the PL SQL package associated with this type of data (LU:s only).
    */
   public String getPlsqlPackage()
   {
      return plsqlPackage;
   }

   /**
    *  Returns the name of the LOB table associated with this type of data (LU:s only).
    */
   public String getLobTable()
   {
      // Without an explicit LOB table the name is derived, for example table "CUSTOMER" gives
      // "CUSTOMER_TAB".
      return lobTable==null ? table+"_TAB" : lobTable;
   }

   /**
    * Returns the FndRecordMeta object of the super class.
    **/
   public FndRecordMeta getSuperMeta()
   {
     return superMeta;
   }

   /**
    * Follows superMeta links to the topmost meta, which is this when there is no super.
    */
   public FndRecordMeta getRootMeta()
   {
     if (superMeta == null)
        return this;
     else 
        return superMeta.getRootMeta();
   }

   /**
    *  Returns true if the type is persistent, i.e. is written to a table.
    */
   public boolean isPersistent()
   {
      return table!=null;
   }

   /**
    *  Returns true if the type is an LU or LU-complement, i.e. is stored in a PL SQL package.
    */
   public boolean isLU()
   {
      return plsqlPackage!=null;
   }

   /**
    *  Returns true if the type has persistent parts, i.e. is written to a table.
    */
   public boolean hasPersistentParts()
   {
      // Once resolved, the value is cached. Only addDetail can still change it, and only to TRUE.
      if (hasPersistentParts!=null)
         return hasPersistentParts.booleanValue();

      if (superMeta==null)
      {
         hasPersistentParts = Boolean.FALSE;
         return false;
      }
      // A sub-record has persistent parts exactly when its super does. The answer is cached on
      // first use.
      hasPersistentParts = superMeta.hasPersistentParts() ? Boolean.TRUE : Boolean.FALSE;
      return hasPersistentParts.booleanValue();
   }

   /**
    * @invisible
    */
   void addDetail(FndCompoundAttributeMeta attr)
   {
      // A record with a persistent detail counts as having persistent parts itself.
      if (attr.getElement().hasPersistentParts())
         hasPersistentParts = Boolean.TRUE;
   }

   /**
    * @invisible
    */
   void setPrimaryKey(FndCompoundReferenceMeta ref)
   {
      primaryKey = ref;
   }

   /**
    *
    * @shortdesc Get this record type's primary key metadata.
    *
    * Looks up the super meta primary key if the current record has no
    * primary key metadata defined.
    *
    * @return Metadata of the primary key attributes for this record type; null if this
    *         record type has no persistent definition or no primary key can be found in
    *         accessible the hierarchy.
    */
   public FndCompoundReferenceMeta getPrimaryKey()
   {
      // The lookup resolves in at most one extra call. An own or cached key is returned. Otherwise
      // the super's key is copied in, or the sentinel is stored, and the recursive call returns
      // it. A key set on a super after this caching is not seen here.
      if (primaryKey == NULL_PRIMARY_KEY)
         return null;

      if (primaryKey != null)
         return primaryKey;

      if (superMeta != null)
         primaryKey = superMeta.getPrimaryKey();

      if (primaryKey == null)
         primaryKey = NULL_PRIMARY_KEY;

      return getPrimaryKey();
   }

   /**
    * @invisible
    */
   public void addFilter(FndFilter filter)
   {
      // The list is created on the first filter, so records without filters keep it null.
      if (filters==null)
         filters = new ArrayList<FndFilter>();

      filters.add(filter);
      // If several stereotype filters are added, the last one is used.
      if (filter instanceof FndStereotypeFilter)
         stereotypeFilter = (FndStereotypeFilter) filter;
   }

   public Iterator<FndFilter> getFilters()
   {
      // Never returns null; a record without filters gives an empty iterator.
      return filters==null ? Collections.<FndFilter>emptyList().iterator() : filters.iterator();
   }

   public FndStereotypeFilter getStereotypeFilter()
   {
     // Falls back through the super chain and gives null only if no ancestor has a stereotype
     // filter.
     if (stereotypeFilter!=null)
        return stereotypeFilter;

     if (superMeta!=null)
        return superMeta.getStereotypeFilter();

     return null;
   }

   /**
    * @shortdesc Set description for this record type.
    * @param definition Description associated with type.
    * @return This record meta reference.
    */
   public FndRecordMeta setDefinition(String definition)
   {
      this.definition = definition;
      return this;
   }

   /**
    * Returns the 'definition' string entered for this record.
    *
    * @shortdesc Get description for record type
    * @return Description associated with record type; null if no description
    *         (definition) has been registered.
    */
   public String getDefinition()
   {
      return this.definition;
   }

   /**
    * @invisible
    * @param  termPath Dot-delimited string of model identifiers leading to
    *         record; includes container names for top-most detail record marked
    *         as a MECD (null in all cases except detail records typed in, in
    *         which case it's read dynamically).
    * @return This record meta reference.
    */
   public FndRecordMeta setTermPath(String termPath)
   {
      this.termPath = termPath;
      return this;
   }

   private void getTermPaths(List<String> list)
   {
      // This record's path is always added, even when null. Ancestor paths follow until the first
      // entity ancestor, whose own path is left out.
      list.add(termPath);
      if (superMeta != null && ! superMeta.isEntity())
         superMeta.getTermPaths(list);
   }

   /**
    * @return List of term paths of the record followed by those of its
    *         ancestors up to the first entity ancestor.
    */
   public List<String> getTermPaths()
   {
        List<String> list = new ArrayList<String>();
        getTermPaths(list);
        return list;
   }

   public boolean isEntity()
   {
      // Determined from the view class name.
      return viewClassName != null && viewClassName.startsWith("ifs.entity");
   }

   /**
    * Walks this meta and its ancestors looking for the one whose view class is className. With
    * excludeEntity, a match on an entity returns the meta just below it instead. That is null when
    * the entity is this meta itself.
    */
   private FndRecordMeta getMetaForClass(String className, boolean excludeEntity)
   {
      Logger log = LogMgr.getClassLogger(getClass());
      if (log.debug)
         log.debug("Searching ancestors of '&1' for class '&2'", viewClassName, className);

      // A null class name yields null before any walk.
      if (className == null)
         return null;

      FndRecordMeta previous = null, meta = this;
      do
      {
         if (log.debug)
            log.debug("Checking class '&1'...", meta.viewClassName);

         if (className.equals(meta.viewClassName))
         {
            FndRecordMeta result = excludeEntity && meta.isEntity() ? previous : meta;
            if (log.debug)
               log.debug("Class found - returning meta record for '&1'", (result == null) ? "<NULL>" : result.viewClassName);

            return result;
         }

         previous = meta;
         meta = meta.superMeta;
      }
      while (meta != null);

      if (log.debug)
         log.debug("Class '&1' not found; returning null", className);

      return null;
   }

   /**
    * @shortdesc Mark record as optional.
    *
    * @return This record meta reference.
    */
   public FndRecordMeta setOptional()
   {
      isOptional = true;
      return this;
   }

   /**
    * @shortdesc Check if record is optional.
    *
    * @return True, if record is optional.
    */
   public boolean isOptional()
   {
      return isOptional;
   }

   /**
    * @shortdesc Mark record as read-only.
    *
    * @return This record meta reference.
    */
   public FndRecordMeta setReadOnly()
   {
      isReadOnly = true;
      return this;
   }

   /**
    * @shortdesc Check if record is read only.
    *
    * @return True, if record is read only.
    */
   public boolean isReadOnly()
   {
      return isReadOnly;
   }

   public FndRecordFieldMeta findField(String attrName) throws SystemException
   {
      Logger log = LogMgr.getClassLogger(getClass());
      if (log.debug)
         log.debug("Trying to find field for attribute '&1'", attrName);

      if (Str.isEmpty(attrName))
         return null;

      // Fields are built lazily on first use and only when a view class name is known. Otherwise
      // recordFields stays null.
      if (recordFields == null && !Str.isEmpty(viewClassName))
         initFields(log);

      if (recordFields != null)
         for (FndRecordFieldMeta fldMeta : recordFields)
            if (attrName.equals(fldMeta.getAttributeMeta().getName()))
            {
               if (log.debug)
                  log.debug("Field found: '&1'", fldMeta.getModeldName());

               return fldMeta;
            }

      if (log.debug)
         log.debug("Field not found.");

      return null;
   }

   /**
    *  Returns the FndRecordFieldMeta objects for the 'fields' of a view.
    * @throws SystemException
    */
   public List<FndRecordFieldMeta> getFields() throws SystemException
   {
      Logger log = LogMgr.getClassLogger(getClass());
      if (log.debug)
         log.debug("View Class Name: '&1'", viewClassName);

      if (recordFields == null && !Str.isEmpty(viewClassName))
         initFields(log);

      // Null when no view class name is set; otherwise a read-only view of the cached list.
      return (recordFields == null) ? null : Collections.unmodifiableList(recordFields);
   }


   // --- Private Stuff -------------------------------------------------------------------

   private static FndAttribute getAttribute(Field fld, FndAbstractRecord rec) throws SystemException
   {
      try
      {
         // Reflection failures are rethrown as SystemException naming the record and field.
         return (FndAttribute)fld.get(rec);
      }
      catch (IllegalArgumentException ex)
      {
         throw new SystemException(ex, "Record '&1' does not declare field '&2'", rec.getName(), fld.getName());
      }
      catch (IllegalAccessException ex)
      {
         throw new SystemException("Error accessing field '&1' in record '&2'", fld.getName(), rec.getName());
      }
   }

   private void initFields(Logger log) throws SystemException
   {
      if (log.debug)
          log.debug("Initiating field list...");

      Class<?> fndAttr;
      try
      {
         fndAttr = Class.forName("ifs.fnd.record.FndAttribute");
      }
      catch (ClassNotFoundException ex)
      {
         throw new SystemException(ex, "Cannot load class 'ifs.fnd.record.FndAttribute'.");
      }

      Map<String, FndRecordFieldMeta> map = new HashMap<String, FndRecordFieldMeta>();
      // The view class is instantiated so that attribute instances, and their metas, can be read
      // from its fields.
      FndAbstractRecord rec  = FndUtil.newRecord(viewClassName);
      Field[]           fields = rec.getClass().getFields();
      for (Field fld : fields)
      {
         if (log.debug)
            log.debug("Found field '&1'", fld.getName());

         int modifiers = fld.getModifiers();
         // Only public, non-static, final fields whose type is FndAttribute or a subclass are
         // taken as record attributes.
         if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers) ||
            !Modifier.isFinal(modifiers) || !fndAttr.isAssignableFrom(fld.getType()))
         {
            // Skip fields that are not public, non-static, final and assignable to FndAttribute.
            continue;
         }

         FndAttribute     attrib   = getAttribute(fld, rec);
         // Fields holding null, or attributes without meta, get no mapping.
         FndAttributeMeta attrMeta = (null==attrib ? null:attrib.getMeta());

         if (null!=attrMeta)
         {
            String attrName = attrMeta.getName();
            if (log.debug)
               log.debug("Adding mapping '&1=&2'", attrName, fld.getName());

            FndRecordFieldMeta fldMeta = new FndRecordFieldMeta(fld, this, attrMeta);

            String declaredIn = fldMeta.getDeclaringClassName();
            if (log.debug)
               log.debug("Attribute '&1' is declared as'&2.&3'", attrName, declaredIn, fldMeta.getFieldName());

            // The term path comes from the ancestor that declares the field, for example ancestor
            // path "Order" and field "orderNo" give "Order.OrderNo". A field declared on an entity
            // class uses the path of the record just below the entity. If no ancestor is found,
            // the term path stays null.
            FndRecordMeta ancestorMeta = getMetaForClass(declaredIn, true);
            if (ancestorMeta != null)
               fldMeta.setTermPath(ancestorMeta.termPath + "." + fldMeta.getModeldName());
            else if (log.debug)
               log.debug("Couldn't find meta for class '&1'; skipping terms...", declaredIn);

            // If two fields carry the same attribute name, the later one in reflection order wins.
            map.put(attrName, fldMeta);
         }
      }

      // The list follows the record's own attribute order, because the order of getFields() is not
      // defined. Attributes without a mapped field are left out.
      List<FndRecordFieldMeta> list = new ArrayList<FndRecordFieldMeta>();
      for (int i = 0; i < rec.getAttributeCount(); i++)
      {
         String attrName = rec.getAttribute(i).getName();
         FndRecordFieldMeta fldMeta = map.get(attrName);
         if (fldMeta != null)
            list.add(fldMeta);
      }
      recordFields = list;
   }
}
