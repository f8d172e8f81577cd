/*
 * Stands in for the framework's Oracle database (the DataSource jdbc/fndbas, owner IFSAPP, with
 * the application's PL/SQL API). It is an in-memory H2 database in Oracle mode, created from
 * schema.sql and seed.sql next to this class. Connections are wrapped so that:
 *  - SELECT texts get what H2 lacks rewritten (SqlRewriter);
 *  - prepareCall goes to the Java bodies of PlsqlCall (unknown blocks fail like Oracle);
 *  - setDATE of oracle.jdbc.OraclePreparedStatement works (StandInFramework needs it);
 *  - H2 error codes come back as the Oracle error numbers.
 * Inside a container transaction (standin.container.AppServer) every connection is the
 * transaction's one H2 session, as the server's pool gives: autocommit off, close() leaves it
 * open, and it is committed or rolled back by the outcome of the transaction and then closed.
 * getConnection(user, password) refuses the logon (ORA-01017).
 */
package standin.oracle;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.sql.DataSource;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.DATE;
import standin.container.AppServer;

public final class OracleStandIn implements DataSource
{
   /** The application owner: the H2 database (catalog) and its default schema. */
   public static final String OWNER = "IFSAPP";

   private static final String URL = "jdbc:h2:mem:" + OWNER + ";MODE=Oracle;DB_CLOSE_DELAY=-1;"
      + "INIT=CREATE SCHEMA IF NOT EXISTS " + OWNER + "\\;SET SCHEMA " + OWNER;

   private static OracleStandIn instance;

   /** The H2 session of each container transaction in progress. */
   private static final Map<Transaction, Connection> SESSIONS = new ConcurrentHashMap<>();

   private OracleStandIn()
   {
   }

   /**
    * The one stand-in database of this JVM, created with its schema and seed data on first use.
    */
   public static synchronized OracleStandIn get() throws SQLException
   {
      if (instance == null)
      {
         OracleStandIn ds = new OracleStandIn();
         ds.runScript("standin/oracle/schema.sql");
         ds.runScript("standin/oracle/seed.sql");
         ds.runScript("standin/oracle/security.sql");
         ds.runScript("standin/oracle/entity_save.sql");
         instance = ds;
      }
      return instance;
   }

   /**
    * Runs a SQL script from the class path on the stand-in (e.g. the DDL of an application's views).
    */
   public void runScript(String resource) throws SQLException
   {
      try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement s = c.createStatement())
      {
         s.execute("RUNSCRIPT FROM 'classpath:/" + resource + "'");
      }
   }

   /**
    * A database session: the current container transaction's, or else one on its own H2 connection.
    */
   @Override
   public Connection getConnection() throws SQLException
   {
      Connection shared = transactionSession();
      Connection h2 = shared != null ? shared : DriverManager.getConnection(URL, "sa", "");
      return (Connection) Proxy.newProxyInstance(OracleStandIn.class.getClassLoader(), new Class<?>[] {Connection.class}, (proxy, m, args) -> {
         switch (m.getName())
         {
            case "close":
               return shared != null ? null : call(h2, m, args);
            case "nativeSQL":
               return args[0];
            case "prepareCall":
               return PlsqlCall.prepare(h2, m, args);
            case "prepareStatement":
               if (args.length == 3 && (Integer) args[2] == java.sql.ResultSet.CONCUR_UPDATABLE)
                  return LobLocators.prepare(h2, (String) args[0]);
               args[0] = SqlRewriter.rewrite((String) args[0], OWNER);
               return wrap(call(h2, m, args), OraclePreparedStatement.class);
            default:
               return call(h2, m, args);
         }
      });
   }

   /**
    * The H2 session of the current container transaction, opened with autocommit off on first use;
    * null when no transaction is active.
    */
   private static Connection transactionSession() throws SQLException
   {
      TransactionManager tm = AppServer.transactionManager();
      try
      {
         Transaction tx = tm == null ? null : tm.getTransaction();
         if (tx == null || SESSIONS.containsKey(tx))
            return tx == null ? null : SESSIONS.get(tx);
         Connection h2 = DriverManager.getConnection(URL, "sa", "");
         h2.setAutoCommit(false);
         tx.registerSynchronization(new Synchronization()
         {
            @Override
            public void beforeCompletion()
            {
            }

            @Override
            public void afterCompletion(int status)
            {
               SESSIONS.remove(tx);
               try (Connection c = h2)
               {
                  if (status == Status.STATUS_COMMITTED)
                     c.commit();
                  else
                     c.rollback();
               }
               catch (SQLException e)
               {
                  throw new IllegalStateException(e);
               }
            }
         });
         SESSIONS.put(tx, h2);
         return h2;
      }
      catch (SystemException | RollbackException e)
      {
         throw new SQLException(e);
      }
   }

   /**
    * A logon with a user name and password, which the stand-in has none of: refused as Oracle does.
    */
   @Override
   public Connection getConnection(String username, String password) throws SQLException
   {
      throw oracleError(1017, "invalid username/password; logon denied");
   }

   /**
    * Wraps an H2 statement: translates its errors and maps setDATE to setTimestamp.
    */
   static Object wrap(Object h2Stmt, Class<?> type)
   {
      return Proxy.newProxyInstance(OracleStandIn.class.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
         if (!"setDATE".equals(m.getName()))
            return call(h2Stmt, m, args);
         try
         {
            ((PreparedStatement) h2Stmt).setTimestamp((Integer) args[0], args[1] == null ? null : ((DATE) args[1]).timestampValue());
            return null;
         }
         catch (SQLException e)
         {
            throw translate(e);
         }
      });
   }

   /**
    * Invokes a JDBC method on an H2 object, translating its SQLException to Oracle's numbers.
    */
   static Object call(Object target, Method m, Object[] args) throws Throwable
   {
      try
      {
         return m.invoke(target, args);
      }
      catch (InvocationTargetException e)
      {
         Throwable t = e.getCause();
         throw t instanceof SQLException ? translate((SQLException) t) : t;
      }
   }

   /**
    * H2 error code -> Oracle error number, for the errors the framework tells apart.
    */
   private static int oracleCode(int h2Code)
   {
      switch (h2Code)
      {
         case 23505: return 1;        // unique constraint violated
         case 23502: return 1400;     // cannot insert NULL
         case 42102: case 42103: case 42104: case 90079: return 942; // table or view does not exist
         case 42122: case 90022: return 904;  // invalid identifier
         case 42000: case 42001: return 900;  // invalid SQL statement
         case 23503: return 2291;     // parent key not found
         case 23506: return 2292;     // child record found
         case 22001: return 12899;    // value too large for column
         case 57014: return 1013;     // user requested cancel
         default: return 0;           // no Oracle counterpart: the framework's "unknown"
      }
   }

   /**
    * An H2 error as Oracle reports it: vendor code and "ORA-nnnnn: " message.
    */
   static SQLException translate(SQLException e)
   {
      if (!(e instanceof org.h2.jdbc.JdbcException))
         return e;
      int code = oracleCode(e.getErrorCode());
      String msg = code == 0 ? e.getMessage() : String.format("ORA-%05d: %s", code, e.getMessage());
      return code == 1013 ? new SQLTimeoutException(msg, e.getSQLState(), code, e)
                          : new SQLException(msg, e.getSQLState(), code, e);
   }

   /**
    * An error raised by PL/SQL (raise_application_error or a PLS error).
    */
   static SQLException oracleError(int code, String text)
   {
      return new SQLException(String.format("ORA-%05d: %s", code, text), code >= 20000 ? "72000" : "65000", code);
   }

   @Override
   public PrintWriter getLogWriter()
   {
      return null;
   }

   @Override
   public void setLogWriter(PrintWriter out)
   {
   }

   @Override
   public void setLoginTimeout(int seconds)
   {
   }

   @Override
   public int getLoginTimeout()
   {
      return 0;
   }

   @Override
   public Logger getParentLogger() throws SQLFeatureNotSupportedException
   {
      throw new SQLFeatureNotSupportedException();
   }

   @Override
   public <T> T unwrap(Class<T> iface) throws SQLException
   {
      throw new SQLException("Not a wrapper");
   }

   @Override
   public boolean isWrapperFor(Class<?> iface)
   {
      return false;
   }
}
