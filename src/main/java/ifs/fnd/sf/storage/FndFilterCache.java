/*
 * Caches permission set filters by filter id, loading each one from the permission set filter
 * table on first request and keeping it until the cache is cleared. getFilterEntry finds or
 * creates a single Entry per id and then fills it under that entry's lock. The SQL has its owner
 * placeholder resolved once, when the class is initialised. Entry.createKey also builds the lookup
 * keys that FndFilterMap uses, so cached entries and filters added directly by metadata land under
 * the same key.
 */
package ifs.fnd.sf.storage;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndCompoundAttributeMeta;
import ifs.fnd.record.FndCompoundReferenceMeta;
import ifs.fnd.record.FndFilter;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndSqlValue;
import ifs.fnd.sf.FndServerContext;
import ifs.fnd.util.Str;

import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache of filter definitions, keyed by filter id.
 * Permission set filters are loaded from the permission set filter table.
 * 
 * <h2>Filter Key</h2>
 * Each entry holds a key identifying the view, attribute or reference the
 * filter applies to. The key is composed as follows:<br>
 * <b>VIEW</b>:&lt;package>.&lt;type> for a view<br>
 * <b>ATTR</b>:&lt;package>.&lt;type>.&lt;attribute name> for an attribute<br>
 * <b>REF</b>:&lt;package>.&lt;type>.&lt;reference name> for a reference<br>
 */
public final class FndFilterCache
{
   /**
    * The filter is a static definition.
    */
   public static final int STANDARD_FILTER = 1;
   /**
    * The filter is a dynamic definition loaded from the permission set filter table.
    */
   public static final int PERMISSION_SET_FILTER = 2;
   
   // singleton pattern
   private static final FndFilterCache INSTANCE = new FndFilterCache();
   
   /**
    * Built once during class initialisation with the application owner put in place of &AO, so
    * each lookup only binds the filter id.
    */
   private static final String SELECT_PERMISSION_SET_FILTER = createSelectPermissionSetFilter();
   
   /**
    * Holds filter id to Entry. An entry is put in before it is filled, so a present entry may
    * still have a null filter until a loading thread finishes.
    */
   private final ConcurrentHashMap<String,Entry> map;
   
   public static Entry getFilterEntry(FndConnection connection, String filterId, int filterType)
      throws IfsException
   {
      return INSTANCE.getEntry(connection, filterId, filterType);
   }
   
   public static void clearCache()
   {
      // Later lookups create and load fresh entries, while Entry objects that callers already hold
      // keep their loaded filter.
      INSTANCE.map.clear();
   }
   
   ///////////////////////////////////////////////////////////////
   // ENTRY
   ///////////////////////////////////////////////////////////////
   
   public static class Entry
   {
      private int type;
      private FndFilter filter;
      private String key;
      
      Entry() {
      }
      
      /**
       * The entity name resolves to the view's record metadata, and the entry gets a VIEW key for
       * that view. The filter is assigned last, and getEntry reads it to decide whether loading is
       * still needed.
       */
      void init(FndServerContext ctx, int type, FndFilter filter, String entityName)
         throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException,
                SystemException, ClassNotFoundException
      {
         FndRecordMeta meta = ctx.getFilterEnabledEntities().getEntry(entityName);
         this.key = createKey(meta);
         this.type = type;
         this.filter = filter;
      }
      
      /**
       * For a view with package "a.b" and type "Order", the key is "VIEW:a.b.Order".
       */
      static String createKey(FndRecordMeta metaView) {
         return "VIEW:" + metaView.getPackage() + "." + metaView.getType();
      }
      
      /**
       * The owner comes from the attribute's record meta, so an attribute "lines" on that view
       * gives "ATTR:a.b.Order.lines".
       */
      static String createKey(FndCompoundAttributeMeta metaAttr) {
         FndRecordMeta owner = metaAttr.getRecordMeta();
         return "ATTR:" + owner.getPackage() + "." + owner.getType() + "." + metaAttr.getName();
      }
      
      /**
       * The owner comes from the reference, so a reference "cust" gives "REF:a.b.Order.cust".
       */
      static String createKey(FndCompoundReferenceMeta metaRef) {
         FndRecordMeta owner = metaRef.getOwner();
         return "REF:" + owner.getPackage() + "." + owner.getType() + "." + metaRef.getName();
      }

      public FndFilter getFndFilter() {
         return filter;
      }

      public String getKey()
      {
         return key;
      }

      public void setKey(String key)
      {
         this.key = key;
      }
      
      @Override
      public String toString() {
         String filterStr = filter.getPackage() + "." + filter.getName();
         // Produces key, a colon, the filter's package and name, then "(static)" for
         // STANDARD_FILTER and "(dynamic)" for any other type, e.g. "VIEW:a.b.Order:P.N(dynamic)".
         return key + ":" + filterStr + (type == STANDARD_FILTER ? "(static)" : "(dynamic)");
      }
      
   }
   
   ///////////////////////////////////////////////////////////////
   // </ENTRY>
   ///////////////////////////////////////////////////////////////
   
   private FndFilterCache() {
      map = new ConcurrentHashMap<String,Entry>(1024);
   }
   
   private Entry getEntry(FndConnection c, String filterId, int filterType)
      throws IfsException
   {
      Entry entry = map.get(filterId);
      if (entry == null)
      {
         // putIfAbsent keeps only the first Entry stored for an id, so when two threads race, the
         // one that loses drops its own new Entry and uses the stored one.
         Entry newEntry = new Entry();
         // only one entry instance is kept per filter id
         entry = map.putIfAbsent(filterId, newEntry);
         if (entry == null)
         {
            entry = newEntry; 
         }
      }
      // Locking the entry makes only one thread load a given id. Threads that arrive later wait
      // here and then find the filter already set. If loading throws, the filter stays null, the
      // entry stays mapped, and the next call tries again.
      synchronized (entry)
      {
         if (entry.getFndFilter() == null)
         {
            if (filterType == STANDARD_FILTER)
            {
               // A standard filter is never loaded on this path, so an unfilled entry requested as
               // STANDARD_FILTER fails at once. A filled entry is returned whatever type is asked
               // for.
               throw new RuntimeException("There are no FNDDR definitions in the database");
            }
            setPermissionSetFilterFromDatabase(entry, c, filterId);
         }
      }
      return entry;
   }
   
   ///////////////////////////////////////////////////////////////
   // PERMISSION SET FILTER
   ///////////////////////////////////////////////////////////////
   
   private static String createSelectPermissionSetFilter() {
      // The application owner is read when the class is initialised.
      String appOwner = FndPlsqlConfig.getApplicationOwner();
      String sql = 
            " select F.name filter_name, where_stmt, F.entity_id entity_name \n" +
            " from &AO.permission_set_filter_tab F \n" +
            " where F.filter_id = ?";
      sql = Str.replace(sql, "&AO", appOwner);
      return sql;
   }
   
   private void setPermissionSetFilterFromDatabase(Entry entry, FndConnection c, String filterId)
      throws IfsException
   {
      FndStatement stmt = null;
      try
      {
         FndServerContext ctx = FndServerContext.getCurrentServerContext();
         FndAttribute workspaceAttr = ctx.getAppContext().getAttribute("WORKSPACE");
         // The workspace is used only in the not-found message, and "*" stands in when the context
         // has no WORKSPACE attribute.
         String workspace = workspaceAttr == null ? "*" : workspaceAttr.toString();
         
         stmt = c.createStatement();
         stmt.defineParameter(new FndSqlValue("FILTER", filterId));
         stmt.prepare(SELECT_PERMISSION_SET_FILTER);
         stmt.executeQuery();
         FndResultSet rs = stmt.getFndResult();
         // A filter id with no row fails with SystemException. When there are rows, only the first
         // one is read.
         if (!rs.next())
         {
            throw new SystemException(Texts.GETPERMSETFILTER, filterId, workspace);
         }
         // Indexes 1 to 3 follow the select list: filter name, where clause (read as long text),
         // entity id.
         String filterName = stmt.getText(1);
         String whereStmt = stmt.getLongText(2);
         String entityName = stmt.getText(3);
         // The FndFilter gets the entity name in upper case, while init gets it unchanged for the
         // filter-enabled entity lookup.
         FndFilter fndFilter = new FndFilter(entityName.toUpperCase(),
                                             filterName, "", whereStmt);
         entry.init(ctx, PERMISSION_SET_FILTER, fndFilter, entityName);
      }
      catch (NoSuchFieldException e) {
         // Checked reflection and SQL exceptions from the lookup and query are wrapped in
         // SystemException with their message.
         throw new SystemException(e, Texts.GETFILTERENTRY, e.getMessage());
      }
      catch (IllegalAccessException e) {
         throw new SystemException(e, Texts.GETFILTERENTRY, e.getMessage());
      }
      catch (SQLException e) {
         throw new SystemException(e, Texts.GETFILTERENTRY, e.getMessage());
      }
      catch (ClassNotFoundException e) {         
         throw new SystemException(e, Texts.GETFILTERENTRY, e.getMessage());
      }
      finally
      {
         // The statement is closed whether loading succeeds or throws.
         if (stmt != null)
            stmt.close();
      }
   }

}
