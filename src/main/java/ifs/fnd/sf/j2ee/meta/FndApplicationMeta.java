/*
 * Holds the metadata of one application in two phases. First, getOrCreatePackage collects packages
 * by name. Then freeze walks the packages in insertion order and builds the handler,
 * activity-name, component and entity lookups. All handler and entity getters read fields that
 * stay null until freeze has run, so freeze must come before them. getConfigInfo and the debug
 * spool render the frozen structures as text in name order.
 */
package ifs.fnd.sf.j2ee.meta;

import ifs.fnd.base.IfsException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.service.Util;
import ifs.fnd.util.Str;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class FndApplicationMeta
{
   private final String                     name;
   private final ArrayList<FndPackageMeta>  packageList;
   /**
    * Keyed by the exact name passed to getOrCreatePackage. Because packages enter only through
    * that method, this map and packageList always hold the same packages.
    */
   private final Map<String, FndPackageMeta> packageMap; // Package-Name (w/o App-Name) -> FndPackage

   /**
    * This field and the handler and entity structures below are assigned only in freeze. Calling
    * freeze again rebuilds them from scratch.
    */
   private ArrayList<FndHandlerMeta>  handlerList;
   private Map<String, FndHandlerMeta> handlerMap; // Handler-Name -> FndHandler
   /**
    * Holds only handlers with a non-empty activity name that differs from the handler name. If two
    * handlers share an activity name, the one frozen last wins.
    */
   private Map<String, FndHandlerMeta> activityMap; // ActivityName -> FndHandler (only different names)
   private Map<String, ArrayList<FndHandlerMeta>> compHandlerMap; // Component -> List<FndHandler>

   /**
    * Built as a copy of entityMap's values, so it is in entity-name order and holds one entry per
    * entity name.
    */
   private ArrayList<FndEntityMeta>  entityList;
   private Map<String, FndEntityMeta> entityMap; // Entity-Name -> FndEntity

   private final Logger clsLog = LogMgr.getClassLogger(getClass());

   /**
    * Sets up only the package structures. Everything else waits for freeze.
    */
   FndApplicationMeta(String appName)
   {
      name        = appName;
      packageList = Util.newArrayList();
      packageMap  = Util.newHashMap();
   }

   /**
    * A second call with a known name returns the existing package and ignores the component
    * argument. For example, ("P","A") followed by ("P","B") returns the same package, whose
    * component stays "A".
    */
   FndPackageMeta getOrCreatePackage(String packageName, String component)
   {
      FndPackageMeta pkg = packageMap.get(packageName);

      if (pkg == null)
      {
         pkg = new FndPackageMeta(packageName, component);
         packageMap.put(packageName, pkg);
         packageList.add(pkg);
      }

      return pkg;
   }

   /**
    * Builds all lookup structures from the packages, in package list order. If two handlers share
    * a name, both stay in handlerList, but handlerMap keeps only the one seen last. The map can
    * therefore be smaller than the list. The TreeMaps keep keys sorted, so the spool
    * and config output are in name order.
    */
   void freeze() throws IfsException
   {
      packageList.trimToSize();
      
      handlerList     = new ArrayList<FndHandlerMeta>();
      handlerMap      = new TreeMap<String, FndHandlerMeta>();
      activityMap     = new TreeMap<String, FndHandlerMeta>();
      compHandlerMap  = new TreeMap<String, ArrayList<FndHandlerMeta>>();
      entityMap       = new TreeMap<String, FndEntityMeta>();

      for (FndPackageMeta pkg : packageList)
      {
         // Each package is frozen before its handlers are read.
         pkg.freeze();
         String component = pkg.getComponent();
         ArrayList<FndHandlerMeta> compHandlers = compHandlerMap.get(component);
         
         // A component entry is created for every package, even one with no handlers. Such a
         // component then reports 0 handlers rather than -1.
         if (compHandlers == null)
         {
            compHandlers = Util.newArrayList();
            compHandlerMap.put(component, compHandlers);
         }
         
         for (int h = 0; h < pkg.getHandlerCount(); h++)
         {
            FndHandlerMeta handler = pkg.getHandler(h);
            String handlerName     = handler.getName();

            // Every handler is added to handlerList and to its component's list, but handlerMap is
            // keyed by name. With a duplicate name, the later handler replaces the earlier one in
            // the map only.
            handlerMap.put(handlerName, handler);
            handlerList.add(handler); 
            compHandlers.add(handler);

            // Every handler contributes to the shared entityMap. Entities reached from several
            // handlers therefore collapse to one entry per name.
            handler.addEntities(entityMap);
            String activityName = handler.getActivityName();            

            // A handler whose activity name equals its own name is not stored here, because
            // getHandlerByActivityName finds it through handlerMap anyway. For example, handler
            // "B" with activity "X" is stored as X->B, while handler "A" with activity "A" is
            // skipped.
            if (!Str.isEmpty(activityName))
            {
               if (!activityName.equals(handlerName))
                  activityMap.put(activityName, handler);
            }
         }

         compHandlers.trimToSize();
      }

      handlerList.trimToSize();
      // This copy is made only after all handlers have added their entities, so it covers every
      // entity in sorted order.
      entityList = new ArrayList<FndEntityMeta>(entityMap.values());
      entityList.trimToSize();

      // The spool walks every structure, so it is built only when debug logging is on.
      if (clsLog.debug)
         clsLog.debug("\n&1\n", spoolContent());
   }

   public String getName()
   {
      return name;
   }

   public int getPackageCount()
   {
      return packageList.size();
   }

   public FndPackageMeta getPackage(int index)
   {
      // Indexes follow the order of the first getOrCreatePackage call for each name.
      return packageList.get(index);
   }

   /**
    * Counts all handlers, including those with duplicate names. This equals the number of indexes
    * getHandler(int) accepts.
    */
   public int getHandlerCount()
   {
      return handlerList.size();
   }

   public FndHandlerMeta getHandler(int index)
   {
      // Index order is package order, then handler order within each package, and it includes
      // handlers that handlerMap hides.
      return handlerList.get(index);
   }

   public FndPackageMeta getPackage(String name)
   {
      return packageMap.get(name);
   }

   public FndHandlerMeta getHandler(String name)
   {
      return handlerMap.get(name);
   }

   public boolean handlerExists(String name)
   {
      return handlerMap.containsKey(name);
   }

   /**
    * Activity names take precedence over handler names. If activity "X" maps to handler B and
    * another handler is named "X", the result is B.
    */
   public FndHandlerMeta getHandlerByActivityName(String name)
   {
      FndHandlerMeta handler = activityMap.get(name);
      return handler != null ? handler : handlerMap.get(name);
   }
   
   /**
    * Returns null for an unknown component and an empty list for a known component without
    * handlers. The returned view cannot be modified, but it reflects the internal list.
    */
   public List<FndHandlerMeta> getComponentHandlers(String compname)
   {
      List<FndHandlerMeta> handlers = compHandlerMap.get(compname);
      return handlers == null ? null : Collections.unmodifiableList(handlers);
   }
   
   /**
    * Returns -1 for an unknown component and 0 for a known component without handlers.
    */
   public int getComponentHandlerCount(String compname)
   {
      List<FndHandlerMeta> handlers = compHandlerMap.get(compname);
      return handlers == null ? -1 : handlers.size();
   }
   
   public FndHandlerMeta getComponentHandler(String compname, int index)
   {
      List<FndHandlerMeta> handlers = compHandlerMap.get(compname);
      // An index outside the component's list throws IndexOutOfBoundsException, unlike the null
      // returned for an unknown component.
      return handlers == null ? null : handlers.get(index);      
   }
   
   public int getEntityCount()
   {
      return entityList.size();
   }
   
   public FndEntityMeta getEntity(int index)
   {
      return entityList.get(index);
   }
   
   public FndEntityMeta getEntity(String name)
   {
      return entityMap.get(name);
   }
   
   public List<FndEntityMeta> getEntities()
   {
      return Collections.unmodifiableList(entityList);
   }

   public FndOperationMeta getOperation(String handlerName, String operationName)
   {
      FndHandlerMeta handler = getHandler(handlerName);

      // An unknown handler name yields null. A known handler leaves the result to its own
      // operation lookup.
      if (handler == null)
         return null;

      return handler.getOperation(operationName);
   }
   
   /**
    * The text starts with a NAME=value; header and ends with a line holding only ".".
    */
   public String getConfigInfo()
   {
      StringBuilder buf = new StringBuilder();
      buf.append("APPLICATION_NAME=").append(name).append(";");
      showHandlerMappings(buf);
      showAllOperations(buf);
      buf.append("\n.");
      return buf.toString();      
   }

   private void showAllOperations(StringBuilder buf)
   {
      buf.append("\n\nDefined operations (handler:operation)\n");
      buf.append("=============================================================\n");

      // The iteration is over handlerMap, so handlers shadowed by a later duplicate name are left
      // out, and the output is sorted by handler name.
      for (Map.Entry<String, FndHandlerMeta> entry : handlerMap.entrySet())
      {
         FndHandlerMeta   handler = entry.getValue();
         String           handlerName = handler.getName();
         int              size = handler.getOperationCount();

         for (int i = 0; i < size; i++)
         {
            FndOperationMeta op = handler.getOperation(i);
            buf.append("\n ").append(handlerName).append(" : ").append(op.getName());
         }         
      }
      buf.append("\n");
   }
   
   private void showHandlerMappings(StringBuilder buf)
   {
      buf.append("\n\nHandler mappings (handler -> package)\n");
      buf.append("=============================================================\n");
      
      for (Map.Entry<String, FndHandlerMeta> entry : handlerMap.entrySet())
         buf.append("\n ").append(entry.getKey()).append(" -> ").append(entry.getValue().getPackage().getName());
      
      buf.append("\n");
   }
   
   private String spoolContent()
   {
      StringBuilder buf = new StringBuilder();
      buf.append("\nContent of FndApplicationMeta '").append(name).append("':\n");
      buf.append("==================================================\n");

      int size = packageList.size();
      buf.append("\nPackages (#").append(size);
      // A trailing "!" after a count marks a size mismatch between a list and its map. For
      // packages the sizes stay equal.
      if (size != packageMap.size())
         buf.append("!");
      buf.append("):\n");
      buf.append("-----------------\n");

      for (int i = 0; i < size; i++)
      {
         FndPackageMeta pkgMeta = packageList.get(i);
         String pkgName = pkgMeta.getName();

         buf.append("  ");
         buf.append(pkgName);
         buf.append("[");
         buf.append(pkgMeta.getComponent());
         buf.append("]/");
         
         // "(!)" marks a list entry that is not the object the map holds under its name, that is,
         // an entry shadowed by a duplicate.
         if (pkgMeta != packageMap.get(pkgName))
            buf.append("(!)");

         buf.append("\n");
      }

      size = handlerList.size();
      buf.append("\nHandlers (#").append(size);
      // For example, two handlers named "H" give "Handlers (#2!)", and the first "H" line also
      // gets "(!)".
      if (size != handlerMap.size())
         buf.append("!");
      buf.append("):\n");
      buf.append("-----------------\n");

      for (int i = 0; i < size; i++)
      {
         FndHandlerMeta handlerMeta = handlerList.get(i);
         FndPackageMeta pkgMeta     = handlerMeta.getPackage();
         String handlerName         = handlerMeta.getName();

         buf.append("  ");
         buf.append(handlerName);
         buf.append("[");
         buf.append(pkgMeta.getName());
         buf.append("/");
         buf.append(pkgMeta.getComponent());
         buf.append("]/");

         if (handlerMeta != handlerMap.get(handlerName))
            buf.append("(!)");

         buf.append("\n");
      }

      size = activityMap.size();

      buf.append("\nHandlers with different Activity Name (#").append(size).append("):\n");
      buf.append("--------------------------------------------------\n");

      for (Map.Entry<String, FndHandlerMeta> entry : activityMap.entrySet())
      {
         String activityName      = entry.getKey();
         FndHandlerMeta handlerMeta = entry.getValue();
         String handlerName         = handlerMeta.getName();
         FndPackageMeta pkgMeta     = handlerMeta.getPackage();

         buf.append("  ");
         buf.append(handlerName);
         buf.append("[");
         buf.append(pkgMeta.getName());
         buf.append("/");
         buf.append(pkgMeta.getComponent());
         buf.append("]");
         buf.append("->");
         buf.append(activityName);

         buf.append("\n");         
      }
      
      // Sums the sizes of all component lists. Each handler is added to exactly one component list
      // in freeze, so the total equals handlerList's size.
      int cnt = 0;
      
      size = compHandlerMap.size();
      buf.append("\nComponent Handlers (#").append(size).append("):\n");
      buf.append("---------------------\n");
   
      Set<Map.Entry<String, ArrayList<FndHandlerMeta>>> handlerSet = compHandlerMap.entrySet();
      for (Map.Entry<String, ArrayList<FndHandlerMeta>> _entry : handlerSet)
      {
         String compName = _entry.getKey();
         List<FndHandlerMeta> handlers = _entry.getValue();
         size = handlers.size();
         cnt += size;
         
         buf.append("  ").append(compName).append(" (#").append(size).append("):\n");
         
         for (int i = 0; i < size; i++)
         {
            FndHandlerMeta handlerMeta = handlers.get(i);
            FndPackageMeta pkgMeta     = handlerMeta.getPackage();
            String handlerName         = handlerMeta.getName();
         
            buf.append("    ");
            buf.append(handlerName);
            buf.append("[");
            buf.append(pkgMeta.getName());
            buf.append("]");
            buf.append("\n");
         }
      }
      buf.append("\nTot num of Component Handlers: #").append(cnt).append("\n");
      
      size = entityList.size();      
      buf.append("\nEntities (#").append(size);
      // entityList is copied from entityMap in freeze, so the sizes match after freeze.
      if (size != entityMap.size())
         buf.append("!");
      buf.append("):\n");
      buf.append("-----------------\n");

      for (int i = 0; i < size; i++) 
      {
         FndEntityMeta entityMeta = entityList.get(i);

         buf.append("  ");
         buf.append(entityMeta.toString());         
         buf.append("\n");
      }
      
      size = handlerList.size();
      buf.append("\nHandler Entities (#").append(size).append("):\n");
      buf.append("-----------------\n");
      
      for (int i = 0; i < size; i++)
      {
         FndHandlerMeta handlerMeta = handlerList.get(i);
         String handlerName         = handlerMeta.getName();
         
         buf.append("  ").append(handlerName).append(":\n");
         
         // cnt is reused here for each handler's entity count, because the component total has
         // already been written.
         cnt = handlerMeta.getEntityCount();
         
         for (int j = 0; j < cnt; j++)
         {
            FndEntityMeta entityMeta = handlerMeta.getEntity(j);
            String entityName = entityMeta.getName();
            
            buf.append("    ");
            buf.append(entityName);
            buf.append("\n");
         }         
      }

      return buf.toString();
   }
}
