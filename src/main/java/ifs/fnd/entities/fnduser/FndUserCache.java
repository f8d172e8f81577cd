/*
 * Caches active user records keyed by lower-cased directory ID, loading each one on demand through
 * HandlerFactory, which queries the user handler. On each cached record it lazily keeps the user's
 * granted activities with their filters and the user's system privileges. Both are queried from
 * the database on first request and reused while the record stays cached. The get methods wrap
 * IfsException failures in SystemException, while the find methods return null for users not yet
 * cached. The SQL text is built once at class load from the configured application owner.
 */
package ifs.fnd.entities.fnduser;

import ifs.fnd.base.FndConstants;
import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndArray;
import ifs.fnd.record.FndConditionOperator;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.FndSqlValue;
import ifs.fnd.service.Util;
import ifs.fnd.sf.FndServerContext;
import ifs.fnd.sf.cache.FndRecordCache;
import ifs.fnd.sf.cache.FndRecordCacheItemFactory;
import ifs.fnd.sf.storage.FndConnection;
import ifs.fnd.sf.storage.FndConnectionManager;
import ifs.fnd.sf.storage.FndFilterCache;
import ifs.fnd.sf.storage.FndPlsqlAccess;
import ifs.fnd.sf.storage.FndPlsqlConfig;
import ifs.fnd.sf.storage.FndResultSet;
import ifs.fnd.sf.storage.FndStatement;
import ifs.fnd.sf.storage.FndSystemConnectionAccess;
import ifs.fnd.util.Str;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles server caching of user Fnd_User-records and Fnd_User_Data-records.
 */
public final class FndUserCache  {

   private FndUserCache() {}

   /**
    * Subclass of FndUser that keeps per-user permission data alongside the record. The grant
    * lookups below cast cached records to this type, so they need the loaded record to be a
    * CachedUser.
    */
   private static final class CachedUser extends FndUser {
      public CachedUser() {
         super();
      }

      @Override
      public FndAbstractRecord newInstance() {
         // Returning CachedUser makes copies created through newInstance keep this type, with
         // fresh, empty grant data.
         return new CachedUser();
      }

      //Key = activity name, Value = granted filters
      final Map<String, Set<FndFilterCache.Entry>> grantedActivities = new ConcurrentHashMap<>(16, 0.75F, 1);

      //Value = set of privileges (Note: code reads without synchronization)
      private volatile Set<String> grantedSystemPrivileges;
   }

   /**
    * Loads missing entries through HandlerFactory.FACTORY; every key passed to it in this class is
    * lower-cased first.
    */
   private static final FndRecordCache CACHE = new FndRecordCache(60, HandlerFactory.FACTORY, 128);

   public static void clearCache() {
      CACHE.clear();
   }

   /**
    * Gets a user based by directory ID, i.e. the Fnd_User record
    */
   public static FndUser getFndUser(String directoryId) throws SystemException {
      try {
         // Lower-casing makes lookups case-insensitive: "JDoe" and "JDOE" both use the key "jdoe",
         // and the loader then queries the directory ID "JDOE". A null directoryId fails here with
         // a NullPointerException.
         return (FndUser)CACHE.get(directoryId.toLowerCase(), true);
      }
      catch (IfsException e) {
         throw new SystemException(e, Texts.GETFNDUSER, directoryId);
      }
   }

   public static String getFndUserIdentity(String directoryId) throws SystemException {
      try {
         FndUser fndUser = (FndUser)CACHE.get(directoryId.toLowerCase(), false);
         return fndUser.identity.getValue();
      }
      catch (IfsException e) {
         throw new SystemException(e, Texts.GETFNDUSER, directoryId);
      }
   }

   /**
    * Gets the user context data based on a directory ID
    */
   public static FndUserData getFndUserData(String directoryId) throws SystemException {
      try {
         FndUser fndUser = (FndUser)CACHE.get(directoryId.toLowerCase(), false);
         return new FndUserData(fndUser) ;
      }
      catch (IfsException e) {
         throw new SystemException(e, Texts.GETFNDUSER, directoryId);
      }
   }

   /**
    * Gets the cached user context data based on a directory ID, or null if not cached
    */
   public static FndUserData findFndUserData(String directoryId) {
      final FndUser fndUser = (FndUser)CACHE.find(directoryId.toLowerCase());
      return fndUser == null ? null : new FndUserData(fndUser) ;
   }

   /**
    * Gets the cached user identity based on directory ID, or null if not cached.
    */
   public static String findFndUserIdentity(String directoryId) {
      final FndUser fndUser = (FndUser)CACHE.find(directoryId.toLowerCase());
      return fndUser == null ? null : fndUser.identity.getValue();
   }

   /**
    * Returns true if the given activity is granted, returns false
    * if denied.
    * Lazy retrieval.
    */
   public static boolean isActivityGranted(String directoryId, String activityName) throws IfsException {
      return getFiltersForActivity(directoryId, activityName) != null;
   }

    /**
    * Returns all active filters for a user for a particular activity.
    * Null if user is denied the activity.
    * Lazy retrieval.
    */
   public static Iterator<FndFilterCache.Entry> getFiltersForActivity(String directoryId, String activityName) throws IfsException {
      final CachedUser fndUser = (CachedUser)CACHE.get(directoryId.toLowerCase(), false);
      final String identity = fndUser.identity.getValue();

      final String appOwner = FndPlsqlConfig.getApplicationOwner();
      final String oracleUser = fndUser.oracleUser.getValue();

      // The application owner is treated as granted with no filters. The empty iterator is
      // non-null, so isActivityGranted returns true for that user. The comparison ignores case,
      // and a null database user does not match.
      if (appOwner.equalsIgnoreCase(oracleUser))
         return Collections.emptyIterator(); //return no filters to the application owner

      Set<FndFilterCache.Entry> filters = fndUser.grantedActivities.get(activityName);

      // Denials are not stored, because a false result returns before the put. Each later call for
      // a denied activity therefore queries the database again. Two threads that miss at the same
      // time may both query, and the later put replaces the earlier set.
      if (filters == null) {
         filters = Util.newHashSet();
         if (!queryGrantedActivityFilters(identity, activityName, filters))
            return null;

         fndUser.grantedActivities.put(activityName, filters);
      }

      return filters.iterator();
   }

    /**
    * Returns true if the given system privilege is granted, returns false
    * if denied.
    * Lazy retrieval.
    */
   public static boolean isSystemPrivilegeGranted(String systemPrivilege) throws IfsException {
     // Takes the user from the current context's application user rather than from a parameter,
     // lower-cased like every other key here.
     final CachedUser fndUser = (CachedUser)CACHE.get(FndContext.getCurrentContext().getApplicationUser().toLowerCase(), false);

      //No synchronization: the whole set is replaced with a new one and its reference in fndUser is declared 'volatile'.

      if (fndUser.grantedSystemPrivileges == null) {
         // The set is filled completely before it is assigned to the volatile field, so other
         // threads see either null or the full set. Concurrent first calls may each run the query,
         // and the last assignment wins.
         final Set<String> set = new HashSet<>(4);
         queryGrantedSystemPrivileges(set);
         fndUser.grantedSystemPrivileges = set;
      }

      return fndUser.grantedSystemPrivileges.contains(systemPrivilege);
   }

   //-------------------------------------------------------------------
   //  Queries to the database
   //-------------------------------------------------------------------

   private static final String SELECT_GRANTED_ACTIVITY_FILTERS = createSelectGrantedActivityFilters();

   private static String createSelectGrantedActivityFilters() {
      String appOwner = FndPlsqlConfig.getApplicationOwner();
      // The (+) outer joins keep a row for a granted activity that has no filter, with null filter
      // columns. distinct drops duplicate rows when several of the user's roles grant the same
      // filter.
      String sql = " select distinct F.filter_id, F.granted_filter_type_db \n" +
                   " from &AO.activity_grant_filter F, &AO.activity_grant A, &AO.fnd_user_role_runtime R \n" +
                   " where R.identity = ? \n" +
                   " and R.role = A.role \n" +
                   " and A.activity_name = ? \n" +
                   " and A.role = F.permission_set_id(+) \n" +
                   " and A.activity_name = F.activity_name(+)";

      // Replaces every &AO marker with the owner name and keeps the dot after it, so an owner X
      // yields X.activity_grant.
      sql = Str.replace(sql, "&AO", appOwner);

      return sql;
   }

   /**
    * Built once during class initialisation, like the activity query, so the application owner
    * must be configured before FndUserCache is first used.
    */
   private static final String SELECT_GRANTED_SYSTEM_PRIVILEGES = createSelectGrantedSystemPrivileges();

   private static String createSelectGrantedSystemPrivileges() {
      String appowner = FndPlsqlConfig.getApplicationOwner();
      // Selects a single value from dual, which queryGrantedSystemPrivileges splits on
      // FndConstants.FIELD_SEPARATOR.
      return "select " + appowner + ".App_Message_Processing_API.Get_User_System_Privileges__ from dual";
   }

   private static boolean queryGrantedActivityFilters(String identity, String activityName, Set<FndFilterCache.Entry> set) throws IfsException {
      final Logger log = LogMgr.getSecurityLogger();
      FndConnection c = null;
      FndStatement stmt = null;

      try {
         final DbAccess dbAccess = new DbAccess();
         final FndConnectionManager mgr = FndServerContext.getCurrentServerContext().getConnectionManager();
         // The manager hands over the system connection by calling setSystemConnection on
         // dbAccess. The connection is read right after this call, so it must be delivered during
         // the call.
         mgr.getSystemConnection(dbAccess, null);

         c = dbAccess.getConnection();
         stmt = c.createStatement();
         // Parameters are defined in the order of the two ? placeholders in the SQL: identity
         // first, then the activity name.
         stmt.defineParameter(new FndSqlValue("IDENTITY", identity));
         stmt.defineParameter(new FndSqlValue("ACTIVITY", activityName));
         stmt.prepare(SELECT_GRANTED_ACTIVITY_FILTERS);
         stmt.executeQuery();

         FndResultSet rs = stmt.getFndResult();

         boolean rowFound = false;

         while (rs.next()) {
            // Any row, even one with a null filter, shows that some role of the user grants the
            // activity.
            rowFound = true;

            final String filterId = stmt.getText(1);

            if (rs.wasNull())
               continue; //outer join in sql -> we care about the activity (its presence), not the filter

            final String filterType = stmt.getText(2);

            final FndFilterCache.Entry entry = FndFilterCache.getFilterEntry(c, filterId, parseFilterType(filterType));

            set.add(entry);
         }

         // No rows at all means the activity is denied; the caller receives false and the set
         // stays empty.
         if (!rowFound)
            return false; //activity not granted to the user

         if (log.debug)
            log.debug("Filters for activity &1 granted to user &2: &3", new Object[]{activityName, identity, set.toString()});
      }
      catch(SQLException e) {
         // Only SQLException is translated here; an IfsException from the connection or the filter
         // lookup passes through unchanged.
         throw new SystemException(e, Texts.QRYACTIVITYFILTERS, e.getMessage());
      }
      finally {
         // The nested finally closes the connection even if closing the statement throws.
         try {
            if (stmt != null)
               stmt.close();
         }
         finally {
            if (c != null)
               c.close();
         }
      }

      return true;
   }

   private static int parseFilterType(String type) throws SystemException {
      switch (type) {
      case "STANDARD_FILTER":
         return FndFilterCache.STANDARD_FILTER;
      case "PERMISSION_SET_FILTER":
         return FndFilterCache.PERMISSION_SET_FILTER;
      default:
         // Any other value, including a different case such as "standard_filter", is rejected with
         // SystemException. A null type makes the switch throw a NullPointerException.
         throw new SystemException(Texts.FILTERTYPE, type);
      }
   }

   private static void queryGrantedSystemPrivileges(Set<String> set) throws IfsException {
      final Logger log = LogMgr.getSecurityLogger();
      final FndPlsqlAccess access = new FndPlsqlAccess();
      final FndArray result = new FndArray();
      access.executePLSQLSelect(SELECT_GRANTED_SYSTEM_PRIVILEGES, new FndRecord(), result, 1L, 0L);

      final String resultStr = result.get(0).getAttribute(0).toString();
      // For example, "A", the separator and "B" give the set {A, B}; an empty string gives a set
      // holding one empty entry.
      final String[] privileges = resultStr == null ? new String[0] : resultStr.split(FndConstants.FIELD_SEPARATOR);

      for (String privilege : privileges)
         set.add(privilege.intern());

      if (log.debug)
         log.debug("System privileges granted to &1: &2", new Object[]{FndServerContext.getCurrentServerContext().getApplicationUser(), set.toString()});
   }

   //-------------------------------------------------------------------
   //  Handler etc
   //-------------------------------------------------------------------

   private static final class HandlerFactory implements FndRecordCacheItemFactory {

      @Override
      public FndAbstractRecord getRecord(String key) throws IfsException {
         // Builds the query on a CachedUser template, matching the upper-cased directory ID and an
         // active flag of true.
         FndUserHandler handler = FndUserHandlerFactory.getHandler();
         final FndUser fndUser = new CachedUser();

         // Matches only a row whose DIRECTORY_ID equals the upper-cased key, so the key "jdoe"
         // matches "JDOE".
         fndUser.addCondition(fndUser.directoryId.createEqualCondition(key.toUpperCase()));
         fndUser.addCondition(fndUser.active.createEqualCondition(true), FndConditionOperator.AND);

         final FndQueryRecord qry = new FndQueryRecord(fndUser);
         // With the limit at one row, the size check below fails only when no active user matches.
         qry.maxRows.setValue(1L);

         final FndUserArray result = handler.queryFndUser(qry);

         if (result.size() == 1)
            return result.get(0);
         else
            throw new SystemException(Texts.NOFNDUSER, key.toUpperCase());
      }

      public static final HandlerFactory FACTORY = new HandlerFactory();
   }

   //Receives the system connection handed out by the connection manager.

   public static final class DbAccess implements FndSystemConnectionAccess {

      private FndConnection connection;

      private DbAccess() {}

      FndConnection getConnection() {
         return connection;
      }

      @Override
      public void setSystemConnection(FndConnection connection, Object param) throws IfsException {
         this.connection = connection;
      }
   }
}
