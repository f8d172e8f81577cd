/*
 * Hands out database connections wrapped as FndConnection and prepares each database session for
 * the application user. All public entry points funnel into getPlsqlConnectionImpl. It takes a raw
 * connection from the subclass, optionally enables SQL trace, then calls
 * Login_SYS.Init_Fnd_Session_ through initPlsqlSession to bind user, language, log level and
 * context. Inside a transaction, a key built from every initialization input lets repeat
 * initializations with identical inputs be skipped. returnConnection disables trace, removes the
 * connection from the server context's list and closes it. Only a fixed set of caller classes may
 * obtain system connections.
 */
package ifs.fnd.sf.storage;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.base.SystemException;
import ifs.fnd.entities.fnduser.FndUserCache;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.FndSqlType;
import ifs.fnd.record.FndSqlValue;
import ifs.fnd.record.serialization.FndAutoString;
import ifs.fnd.sf.FndServerContext;
import ifs.fnd.util.Message;
import ifs.fnd.util.Str;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Default (implementation independent) part of the FndConnectionManager.
 */
public abstract class FndAbstractConnectionManager implements FndConnectionManager
{

   /**
    * Matching below is by exact class identity, so subclasses of these classes are rejected.
    */
   private static final Class [] systemConnectionCallers = new Class[] 
                       {FndTermDefinitionStorage.class, FndUserCache.DbAccess.class,  FndStorageUtil.DbAccess.class};

   /**
    * Sets the name of the current database user before handing out the connection. If application context
    * is available it should be applied.
    * 
    * @param applicationContext Either null or a string containing application context information
    * to be applied to the user session as a separate application context. 
    */
   protected abstract FndConnection getConnection(String databaseUser, String applicationContext) throws IfsException;

   /**
    * Obtains a connection (java.sql.Connection) to the database and then creates a FndConnection
    * that wraps it. The connection returned is setup to use the given application user;
    * the language parameter is not used.
    */
   @Override
   public FndConnection getPlsqlConnection(String user, String language) throws IfsException
   {
      // The language argument is ignored; the session language is taken from the server context
      // inside initPlsqlSession.
      return getPlsqlConnectionImpl(user, true);
   }

   /**
    * Obtains a connection (java.sql.Connection) to the database and then creates a FndConnection
    * that wraps it. The user is taken from the current application user of the server context.
    */
   @Override
   public FndConnection getPlsqlConnection() throws IfsException
   {
      String user = FndServerContext.getCurrentApplicationUser();
      return getPlsqlConnectionImpl(user, true);
   }
   
   @Override
   public FndConnection getPlsqlGatewayConnection(String user) throws IfsException {
      // Same path as an ordinary PL/SQL connection, with full session initialization and no
      // gateway-specific setup.
      return getPlsqlConnectionImpl(user, true);
   }

   private FndConnection getPlsqlConnectionImpl(String user, boolean initFndSession) throws IfsException 
   {
      Logger log = LogMgr.getDatabaseLogger();
      FndServerContext ctx = FndServerContext.getCurrentServerContext();
      if (log.debug) {
          log.debug("(user=&1, initFndSession=&2)",
                new Object[]{user, String.valueOf(initFndSession)});
      }

      // No database user or application context is passed to the subclass; the user is bound later
      // by the PL/SQL session initialization.
      FndConnection connection = getConnection(null, null);
      connection.setPlsqlConnection();
      connection.setConnectionManager(this);

      if (ctx.isSqlTraceOn()) {
          try {
              // If trace cannot be enabled, the connection is closed before rethrowing, so the
              // caller never receives it.
              openSqlTrace(connection);
          }
          catch (SystemException e) {
              connection.close();
              throw e;
          }
      }

      if (initFndSession) {
          try {
              // This path always passes null for OS user, program and machine, so F1_CONTEXT can
              // carry only debugger and request-id entries.
              String fndUser = initPlsqlSession(connection, user, null, null, null);
              if (log.debug) log.debug("   fndUser = &1", new Object[] { fndUser });
              connection.setFndUser(fndUser);
          }
          catch (IfsException e) {
              if (log.info) {
                  log.info("Initialization of FND session has failed. Closing connection: &1",
                           new Object[] { connection.toString() });
              }
              // On failure the connection is flagged and closed here, so the caller gets only the
              // exception and holds no connection.
              connection.setInitFndSessionFailed();
              connection.close();
              throw e;
          }
      }
      return connection;
   }

   /**
    * Obtains a 'system' connection (java.sql.Connection) to the database and then creates a FndConnection
    * that wraps it. The caller is taking full responsibility for not messing up the session or what is 
    * running on it.
    * The caller parameter must be the actual caller class or instance; it is used to apply security rules!
    * The second parameter is passed back to the caller together with the connection.
    */
   @Override
   public void getSystemConnection(FndSystemConnectionAccess caller, Object param) throws IfsException
   {
       boolean allowed = false;
       // getClass gives the runtime class, so the instance passed in must be exactly one of the
       // listed classes.
       Class callerClass = caller.getClass();

       for (  Class c : systemConnectionCallers ) {
          if ( callerClass==c){
             allowed = true;
             break;
          }
       }
       if ( !allowed ){
           throw new IfsRuntimeException("DBSYSTEMCONNECTIONUSER:The class [&1] is not allowed to acceess database "+
                                         "system connection", callerClass.getName());
       }

       // initFndSession is false, so Init_Fnd_Session_ is never called and the user string is used
       // only in the debug log; only the optional SQL trace is applied.
       FndConnection c = getPlsqlConnectionImpl("system-user",false);
       // The connection is delivered with param through a callback on the caller rather than
       // returned.
       caller.setSystemConnection(c, param);
   }


   /**
    * Returns a connection to the connection pool. If the connection has tracing enabled on the 
    * database side, the trace file will be closed.
    */
   @Override
   public void returnConnection(FndConnection con) throws IfsException 
   {
      Logger log = LogMgr.getDatabaseLogger();
      FndServerContext ctx = FndServerContext.getCurrentServerContext();
      if (ctx.isSqlTraceOn()) {
         try {
            // A failure to switch trace off is only logged, so the connection is still removed
            // from the list and closed.
            closeSqlTrace(con);
         }
         catch (SystemException e) {
            if (log.info) log.info("WARNING! &1", new Object[] { e.getMessage() });
         }
      }
      // Removed from the context's list before closing, so it leaves the list even if the close
      // then fails.
      ctx.getConnectionList().remove(con);
      try {
         con.setFndUser(null);
         Connection c = con.getConnection();
         // Closing is skipped for an already closed JDBC connection; only a SQLException from
         // isClosed or close becomes a SystemException.
         if (!c.isClosed()) {
            if (log.debug) log.debug("Closing connection [&1]", new Object[] { con.toString() });
            c.close();
         }
      }
      catch (SQLException e) {
          throw new SystemException(e, "DBCLOSEFAIL:Failed closing database connection");
      }
   }

   private static String initPlsqlSession(FndConnection connection, String user, String osUserName, 
      String programName, String machineName) throws IfsException 
   {
      FndServerContext ctx = FndServerContext.getCurrentServerContext();
      Logger log = LogMgr.getDatabaseLogger();

      // Database session initialization code
         
      String appOwner = FndPlsqlConfig.getApplicationOwner();
      // Null when none of debug, trace or info is enabled on the database logger.
      String trace = convertJsfLogLevelToPlsqlLogLevel(log);
      String fndbasLangCode = ctx.getLanguageTag();

      // Fast path: if the connection was already initialized with the same user, language, log
      // level and application owner, the FND user stored on the connection is returned and no
      // database call is made.
      if (connection.isInitialized(user, fndbasLangCode, trace, appOwner)) {
         return connection.getFndUser();
      }

      // Connection needs to be initialized!
      // If method is called inside a transaction we are implementing a feature
      // which prevents the session from being initialized with the same values again
      // (This is useful for client-side mode where a logical transaction can have
      //  several HTTP requests that don't have useful re-initialization inbetween)
      ////
      FndStatement stmt = null;
      try {
          // An empty owner gives no prefix; e.g. owner "APP" gives "APP.", so the call becomes
          // APP.Login_SYS.Init_Fnd_Session_.
          String dbPrefix = "".equals(appOwner) ? appOwner : appOwner + ".";
         
          ////
          // Create parameters for initialization
          ////
          Message f1Context = createPlsqlF1Context(ctx, osUserName, programName, machineName, connection);
          Message appContext = createPlsqlAppContext(ctx);
          String f1ContextStr = (f1Context == null) ? null : f1Context.format();
          String appContextStr = (appContext == null) ? null : appContext.format();
          String methodSecurity = (ctx.isBaseServerMethodSecurityEnabled()) ? "TRUE" : "FALSE";
          String activity = null;
          String method = null;
          String operation = ctx.getActivityOperation();            
          int pos;
          // The operation is split at the first dot; e.g. "Order.Save" gives activity "Order" and
          // method "Save". With no dot, or a dot at position 0, both stay null.
          if (operation != null && (pos = operation.indexOf('.')) > 0) {
             activity = operation.substring(0, pos);
             method = operation.substring(pos + 1);
          }
          String clientId = ctx.getClientId();
          String clientStatistics = (ctx.isClientStatisticsOn()) ? "TRUE" : "FALSE";
          String clientTracing = (ctx.isClientTracingOn()) ? "TRUE" : "FALSE";

          ////
          // Determine whether FND session initialization should be skipped
          ////
          ctx.incInitFndSessionCount();
          FndTransaction transaction = ctx.getCurrentTransaction();
          String newInitKey = null;
          if (transaction != null) {
               String oldInitKey = transaction.getInitializationKey();

               // The key is the eleven inputs in fixed order, each followed by '^'; a null and an
               // empty string both give an empty field and so the same key.
               StringBuilder key = new StringBuilder();
               appendInitParam(key, user);
               appendInitParam(key, fndbasLangCode);
               appendInitParam(key, trace);
               appendInitParam(key, f1ContextStr);
               appendInitParam(key, methodSecurity);
               appendInitParam(key, activity);
               appendInitParam(key, method);
               appendInitParam(key, appContextStr);
               appendInitParam(key, clientId);
               appendInitParam(key, clientStatistics);
               appendInitParam(key, clientTracing);
               newInitKey = key.toString();

               // Sessions for the UserGrants activity are always re-initialized
               if (newInitKey.equals(oldInitKey) && !"UserGrants".equals(activity)) {
                   if (log.trace) {
                       log.trace(FndAbstractHandler.FND_FLOW, 
                               "Skipped initialization of connection associated with transaction [&1]:",
                               new Object[] { transaction.getId() });
                       log.trace(FndAbstractHandler.FND_FLOW, "   matched key: &1", 
                               new Object[] { Str.replace(newInitKey, "\n", " ") });
                   }
                   return transaction.getFndUser();
               }
               else {
                   if (log.trace) {
                       log.trace(FndAbstractHandler.FND_FLOW, 
                             "Initializing connection associated with transaction [&1]:", 
                             new Object[] { transaction.getId() });
                       log.trace(FndAbstractHandler.FND_FLOW, "   old key: &1", 
                             new Object[] { Str.replace(oldInitKey, "\n", " ") });
                       log.trace(FndAbstractHandler.FND_FLOW, "   new key: &1", 
                             new Object[] { Str.replace(newInitKey, "\n", " ") });
                   }
               }
          }
          else {
             if (log.trace) log.trace(FndAbstractHandler.FND_FLOW, 
                   "Initializing connection outside transaction scope", new Object [] {});
          }      
         
          ////
          // Setup call to initialization method
          ////
          String sql = "{? = call " + dbPrefix + 
              (clientId == null ? "Login_SYS.Init_Fnd_Session_(?,?,?,?,?,?,?,?)}" :
                                  "Login_SYS.Init_Fnd_Session_(?,?,?,?,?,?,?,?,?,?,?)}");

          stmt = connection.createStatement();
          // Parameters must be defined in placeholder order: the return value first, then the
          // eight common inputs, then the three client inputs.
          stmt.defineOutParameter("FND_USER", FndSqlType.STRING);
          stmt.defineInParameter(new FndSqlValue("DIRECTORY_ID", user, false, false));
          stmt.defineInParameter(new FndSqlValue("LANG_CODE_RFC3066", fndbasLangCode, false, false));
          stmt.defineInParameter(new FndSqlValue("LOG_LEVEL", trace, false, false));
          stmt.defineInParameter(new FndSqlValue("F1_CONTEXT", f1ContextStr, false, false));
          stmt.defineInParameter(new FndSqlValue("CHECK_METHOD_SECURITY", methodSecurity, false, false));
          stmt.defineInParameter(new FndSqlValue("ACTIVITY", activity, false, false));
          stmt.defineInParameter(new FndSqlValue("METHOD", method, false, false));
          stmt.defineInParameter(new FndSqlValue("APP_CONTEXT", appContextStr, false, false));
          if (clientId != null) {
             stmt.defineInParameter(new FndSqlValue("CLIENT_ID", clientId, false, false));
             stmt.defineInParameter(new FndSqlValue("CLIENT_STATISTICS", clientStatistics, false, false));
             stmt.defineInParameter(new FndSqlValue("CLIENT_TRACING", clientTracing, false, false));
          }
      
          // Execute initialization method
          stmt.prepareCall(sql);
          stmt.execute();

          // Set only after execute succeeds, so a failed call never marks the connection as
          // initialized for the fast path above.
          connection.setInitialized(user, fndbasLangCode, trace, appOwner);

          // Pick up the FND_USER returned
          String fndUser = stmt.getText(1);

          if (transaction != null) {
              // The key and user are stored only after success, so a failed initialization can
              // never cause a later skip.
              transaction.setInitializationKey(newInitKey);
              transaction.setFndUser(fndUser);
          }
          ctx.incInitFndSessionDbCount();

          return fndUser;
      }
      finally {
          // Runs on every path; on the skip and fast paths no statement was created, so stmt is
          // still null.
          if (stmt != null) stmt.close();
      }
   }

   static void appendInitParam(StringBuilder buf, String str) {
       // A null value appends nothing, but the '^' separator is always added, so field positions
       // stay fixed.
       if (str != null) buf.append(str);
       buf.append('^');
   }
         
   private static Message createEmptyPlsqlF1Context() {
      Message context = new Message(); 
      context.setHeader("F1_CONTEXT"); 
      return context;
   } 

   /**
    * Creates the F1_CONTEXT record
    */
   private static Message createPlsqlF1Context(FndServerContext ctx, String osUserName, 
         String programName, String machineName, FndConnection connection) throws IfsException 
   {
      Message context = null;

      ////
      // Setup remote debugging for database connection
      ////
      String debug = ctx.getPlsqlDebugger();
      // The debugger setting is "host" or "host:port", split at the first colon; e.g.
      // "dbhost:4000" gives HOST "dbhost" and PORT "4000", while "dbhost" gives only HOST.
      if (debug != null && debug.length() > 0) {      
         int pos = debug.indexOf(':');
      
         String host = (pos < 0) ? debug : debug.substring(0, pos);
         String port = (pos < 0) ? null : debug.substring(pos + 1);

         Message dbgMsg = new Message(); 
         dbgMsg.addAttribute("HOST", host);
         if (port != null) {
             dbgMsg.addAttribute("PORT", port);
         }

         // The message is created only when the first attribute applies; with none, null is
         // returned and the caller sends a null F1_CONTEXT.
         if (context == null) context = createEmptyPlsqlF1Context();
         context.addAttribute("REMOTE_DEBUG", dbgMsg.format());
      }

      ////
      // Add OS_USER_NAME attribute
      ////
      if (osUserName != null) {
         if (context == null) context = createEmptyPlsqlF1Context();
             context.addAttribute("OS_USER_NAME", osUserName);
      }

      ////
      // Add PROGRAM attribute
      ////
      if (programName != null) {
         if (context == null) context = createEmptyPlsqlF1Context();
         context.addAttribute("PROGRAM", programName);
      } 

      ////
      // Add MACHINE attribute
      ////
      if (machineName != null) {
         if (context == null) context = createEmptyPlsqlF1Context();
         context.addAttribute("MACHINE", machineName);
      }

      ////
      // Add REQUEST_ID attribute
      ////
      String requestId = FndContext.getRequestId();
      if (requestId != null) {
         if (context == null) context = createEmptyPlsqlF1Context();
         context.addAttribute("REQUEST_ID", requestId);
      }

      return context;
   }

   static Message createPlsqlAppContext(FndContext ctx) throws IfsException {
      FndRecord rec = ctx.getAppContext();

      Message context = null;

      int count = rec.getAttributeCount();
      for (int i = 0; i < count; i++) {
         FndAttribute attr = rec.getAttribute(i);
         // Only simple attributes are sent; compound ones are skipped, and null is returned when
         // no simple attribute exists.
         if (!attr.isCompound()) {       
            if (context == null) {
               context = new Message(); 
               context.setHeader("APP_CONTEXT");
            }
            context.addAttribute(attr.getName(), attr.toString());
         }
      }

      return context;
   }

   static String convertJsfLogLevelToPlsqlLogLevel(Logger log) {
      // The checks run from most to least detailed, so the most detailed enabled level wins.
      if (log.debug) return "DEBUG"; 
      else if (log.trace) return "TRACE"; 
      else if (log.info) return "INFORMATION";
      else return null;
   }

   static void openSqlTrace(FndConnection connection) throws SystemException {
      FndStatement stmt = null;
      try {
          String appOwner = FndPlsqlConfig.getApplicationOwner();
          String dbPrefix = "".equals(appOwner) ? appOwner : appOwner + ".";
      
          stmt = connection.createStatement();

          String sql = "{call " + dbPrefix + "Database_SYS.Set_Sql_Trace__(?,?)}";
         
          stmt.defineInParameter(new FndSqlValue("ENABLE", "TRUE", false, false));
          // The identifier is derived from the current application user, so trace files can be
          // told apart per user.
          stmt.defineInParameter(new FndSqlValue("IDENTIFIER", createTracefileIdentifier(), false, false));

          stmt.prepareCall(sql);
          stmt.execute();
      }
      catch (IfsException e) {
          throw new SystemException(e, "SQLTRACEOPENFAIL:Failed opening SQL trace: &1", e.getMessage());
      }
      finally {
          if (stmt != null) stmt.close();
      }      
   }

   private static String createTracefileIdentifier() {
      String id = FndServerContext.getCurrentApplicationUser();
      int len = id.length();

      FndAutoString buf = new FndAutoString(len);
      for (int i = 0; i < len; i++) {
         // Each character that is not a letter or digit becomes '_'; e.g. "a.b-c" gives "a_b_c",
         // and the length is unchanged.
         char ch = id.charAt(i);
         if (Character.isLetterOrDigit(ch)) buf.append(ch);
         else buf.append('_');
      }
      return buf.toString();
   }

   static void closeSqlTrace(FndConnection connection) throws SystemException {
      FndStatement stmt = null;
      try {
          String appOwner = FndPlsqlConfig.getApplicationOwner();
          String dbPrefix = "".equals(appOwner) ? appOwner : appOwner + ".";
         
          stmt = connection.createStatement();

          // The single-argument form of the same procedure is called here to switch trace off.
          String sql = "{call " + dbPrefix + "Database_SYS.Set_Sql_Trace__(?)}";

          stmt.defineInParameter(new FndSqlValue("ENABLE", "FALSE", false, false));
      
          stmt.prepareCall(sql);
          stmt.execute();
      }
      catch (IfsException e) {
          throw new SystemException(e, "SQLTRACECLOSEFAIL:Failed closing SQL trace: &1", e.getMessage());
      }
      finally {
          if (stmt != null) stmt.close();
      }
   }

   @Override
   public String getCurrentDatabaseUser() {
      // Returns a constant without querying the database.
      return "IFSSYS";
   }

}
