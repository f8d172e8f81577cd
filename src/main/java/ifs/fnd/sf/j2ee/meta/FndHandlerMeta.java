package ifs.fnd.sf.j2ee.meta;

import ifs.fnd.base.IfsException;
import ifs.fnd.service.Util;

import java.util.ArrayList;
import java.util.Map;

/**
 * A handler (an activity or service bean) of a package and its operations. The handler is built by
 * FndJ2eeMetaCache: it registers itself with its package on construction, and each operation adds
 * itself through the FndOperationMeta constructor. The entity list exists only after
 * FndApplicationMeta.freeze has run.
 */
public final class FndHandlerMeta
{
   private final FndPackageMeta              pkg;
   private final String                      name;
   private final ArrayList<FndOperationMeta> operations;
   private final Map<String, FndOperationMeta> operationMap; // Operation-Name -> FndOperation

   private ArrayList<FndEntityMeta> entities;

   /**
    * Creates a handler without operations and adds it to the given package.
    *
    * @param pkg the package the handler is in
    * @param name the handler name, which is also the bean name
    */
   FndHandlerMeta(FndPackageMeta pkg, String name)
   {
      this.pkg     = pkg;
      this.name    = name;
      operations   = Util.newArrayList();
      operationMap = Util.newHashMap();
      pkg.add(this);
   }

   /**
    * Adds an operation. An operation with the same name as an earlier one hides it from
    * getOperation(String) but stays in the indexed list.
    */
   void add(FndOperationMeta operation)
   {
      operations.add(operation);
      operationMap.put(operation.getName(), operation);
   }

   /**
    * Freezes the operations in the order they were added, which fixes their request and response
    * parameters.
    */
   void freeze() throws IfsException
   {
      operations.trimToSize();
      for (FndOperationMeta operation : operations)
         operation.freeze();
   }

   /**
    * Collects the entities of the views of all operations. They are kept in entity name order and
    * added to the application's entity map.
    */
   void addEntities(Map<String, FndEntityMeta> entityMap) throws IfsException
   {
      FndEntityMeta.Builder builder = new FndEntityMeta.Builder();

      for (FndOperationMeta operation : operations)
         operation.addEntities(builder);

      entities = builder.getEntityList();
      entityMap.putAll(builder.getEntityMap());
   }

   public String getName()
   {
      return name;
   }

   public FndPackageMeta getPackage()
   {
      return pkg;
   }

   /**
    * The application configuration names no separate activity, so the activity of a handler has
    * the handler's name.
    */
   public String getActivityName()
   {
      return name;
   }

   /**
    * The term path of the handler is its name. It identifies the handler's term definition, which
    * the WSDL shows as the service documentation.
    */
   public String getTermPath()
   {
      return name;
   }

   /**
    * Returns null: the application configuration carries no definition text for handlers.
    */
   public String getDefinition()
   {
      return null;
   }

   public int getOperationCount()
   {
      return operations.size();
   }

   public FndOperationMeta getOperation(int index)
   {
      return operations.get(index);
   }

   /**
    * Returns null when the handler has no operation with the given name.
    */
   public FndOperationMeta getOperation(String operationName)
   {
      return operationMap.get(operationName);
   }

   public int getEntityCount()
   {
      return entities.size();
   }

   public FndEntityMeta getEntity(int index)
   {
      return entities.get(index);
   }
}
