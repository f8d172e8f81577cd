/*
 * Wraps one JDBC prepared or callable statement on a single connection and takes it through
 * prepare, parameter definition, binding, execution, reading results and close. Parameters are
 * collected in an ordered list and bound only when an execute method runs, starting at
 * firstParameter. Getters read OUT parameters from the CallableStatement when the statement was
 * prepared with prepareCall; otherwise they read the current FndResultSet. Reads add a rough byte
 * estimate to fetchedSize, and info logging collects bound and returned values into PL/SQL-style
 * log text. Subclasses supply error mapping, timestamp binding, error reporting and LOB updates,
 * and close resets the state so the object can be prepared again.
 */
package ifs.fnd.sf.storage;

import ifs.fnd.base.FndDebug;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.base.UserAbortException;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.log.TimingsLogger;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndInputStreamManager;
import ifs.fnd.record.FndOutputStreamManager;
import ifs.fnd.record.FndSqlData;
import ifs.fnd.record.FndSqlType;
import ifs.fnd.record.FndSqlValue;
import ifs.fnd.record.serialization.FndAutoString;
import ifs.fnd.record.serialization.FndByteBufferOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 *  The FndStatement class represents an SQL statement.
 *  A FndStatement object is used for executing an SQL statement
 *  and retrieving the results it produces.
 */
public abstract class FndStatement implements FndSqlData, AutoCloseable
{
   /**
    * True only from a successful prepareCall until close; it makes every getter read OUT
    * parameters from the CallableStatement instead of the result set, and it is required for short
    * CLOB handling.
    */
   protected boolean callable = false;
   /**
    * Starts from the logger's info flag; when it is true on a callable statement, each execute
    * method calls spoolPlSqlTrace in its finally block.
    */
   private boolean spoolPlsqlTrace;
   /**
    * Ordered list of parameters; the entry at list index i is bound to JDBC position i + 1, and
    * logResultValue relies on the same mapping when it looks up parameters.get(pos - 1).
    */
   protected List<FndSqlValue> parameters = new ArrayList<>();
   protected PreparedStatement stmt = null;
   protected Connection c = null;
   protected FndResultSet result = null;
   private String sqlText;
   /**
    * List index of the first parameter that bindArguments binds; entries below it are skipped, so
    * their JDBC positions keep whatever value the statement already holds from an earlier bind.
    */
   private int firstParameter = 0;
   private final FndConnection fndConnection;
   protected Logger log;
   private boolean recursive;
   /**
    * Collects returned OUT values for one info log entry; created lazily by logResultValue and
    * discarded by closePlsqlResultLog.
    */
   private FndPlsqlLogTagger plsqlResultTagger;
   /**
    * JDBC positions of OUT and INOUT parameters that have not yet been read back; built only under
    * info logging, and the result log is written once it becomes empty.
    */
   private List<Integer> plsqlResultList;
   /**
    * Rough byte count of values read: 2 per string character, 8 for long, double, date, time and
    * timestamp, 4 for int, 20 for any decimal, 1 for boolean and the array length for binary data.
    */
   private long fetchedSize;
   /**
    * Used only when reading result-set timestamps, so those values are interpreted in UTC rather
    * than in the JVM default time zone.
    */
   protected final Calendar utcCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
   /**
    * JDBC positions of LONG_TEXT parameters bound and registered as plain strings; rebuilt from
    * scratch by each bindArguments call.
    */
   private final BitSet shortClobs = new BitSet();
   /**
    * Chunk size, 64 KB, used by the default getBufferSize overloads when copying BLOB and CLOB
    * streams.
    */
   protected static final int DEFAULT_BUFFER_SIZE = 64 * 1024;

   // Constructors

   protected FndStatement(FndConnection fndConnection)
   {
      // The JDBC connection is fetched once here; prepare methods always use this cached
      // reference.
      this.fndConnection = fndConnection;
      c = fndConnection.getConnection();
      log = LogMgr.getDatabaseLogger();
      // Tracing defaults to on whenever info logging is enabled when the statement is created;
      // setSpoolPlsqlTrace can change it later.
      spoolPlsqlTrace = log.info;
   }

   public void recreateLogger()
   {
      // Only the logger is refreshed; spoolPlsqlTrace keeps the value taken from the old logger.
      log = LogMgr.getDatabaseLogger();
   }

   protected boolean isShortClobParameter(int pos)
   {
      // A position counts as a short CLOB only on a callable statement and only if the last
      // bindArguments marked it.
      return callable && shortClobs.get(pos);
   }

   /**
    * Installs a result set produced elsewhere and restarts the byte count, so getters then read
    * from it.
    */
   void setCursorResultSet(FndResultSet resultSet)
   {
      fetchedSize = 0;
      result = resultSet;
   }

   public void clearFetchedSize()
   {
      this.fetchedSize = 0;
   }

   public long getFetchedSize()
   {
      return fetchedSize;
   }

   protected FndConnection getFndConnection()
   {
      return fndConnection;
   }

   /**
    * Abort an executing statement.
    */
   public final synchronized void abort() throws SystemException
   {
      // Synchronized like close, but not like the execute methods, so another thread can cancel a
      // statement that is still executing; the timing counter is finished even when cancel throws,
      // and any failure is wrapped as CANCELSTMT.
      if (stmt != null)
      {
         try
         {
            // Log timing.
            TimingsLogger timingsLog = LogMgr.getTimingsLogger();
            TimingsLogger.Counter counter = timingsLog.createCounter("Abort");
            try
            {
               stmt.cancel();
            }
            finally
            {
               counter.finish();
            }

            Logger tmpLog = LogMgr.getDatabaseLogger();
            if (tmpLog.debug)
               tmpLog.debug("Statement &1 cancelled", toString());
         }
         catch (Exception e)
         {
            throw new SystemException(e, "CANCELSTMT:Failed to cancel statement: (&1)", e.getMessage());
         }
      }
   }

   /**
    * Empty hook invoked in the finally block of every execute method when tracing is on and the
    * statement is callable; it runs after both success and failure.
    */
   protected void spoolPlSqlTrace() throws IfsException
   {

   }

   /**
    * Every SQLException handler calls this first so a subclass can throw a more specific
    * IfsException; if it returns normally, the caller throws its own generic SystemException.
    */
   protected abstract void checkError(SQLException e) throws IfsException;


   // Public methods

   public void setSpoolPlsqlTrace(boolean on)
   {
      spoolPlsqlTrace = on;
   }

   boolean getSpoolPlsqlTrace()
   {
      return spoolPlsqlTrace;
   }

   /**
    * Set the fetchSize used by the statement.
    * @param size The initial fetchSize.
    * @exception IfsException if the number of rows specified by 'size'
    *            is outside the acceptable range.
    */
   public void setFetchSize(int size) throws IfsException
   {
      // Delegates to the prepared JDBC statement, so it must be called after a prepare method.
      try
      {
         stmt.setFetchSize(size);
      }
      catch (SQLException e)
      {
         checkError(e);
         throw new SystemException(e, "STMTFETCHSIZE:Failed setting prefetch size: '&1'", e.getMessage());
      }
   }

   /**
    * Set the maximum number of rows to be returned by the statement.
    * @param max The maximum number of rows to be returned.
    * @exception IfsException if the Statement object has been closed.
    */
   public void setMaxRows(int max) throws IfsException
   {
      try
      {
         stmt.setMaxRows(max);
         if (log.debug) log.debug("Max rows set to " + max);
      }
      catch (SQLException e)
      {
         checkError(e);
         throw new SystemException(e, "STMTMAXROWS:Failed setting max rows: '&1'", e.getMessage());
      }
   }

   /**
    * Empties the Java-side list only; values already bound on the JDBC statement are not cleared
    * by this call.
    */
   public void clearParameters()
   {
      parameters.clear();
      firstParameter = 0;
   }

   /**
    * Keeps the first index entries and binds only later ones on the next execute; with five
    * parameters and index 3, entries 0 to 2 stay bound at positions 1 to 3 and the next new entry
    * binds at position 4.
    */
   public void clearParameters(int index)
   {
      while (parameters.size() > index)
         parameters.remove(parameters.size() - 1);
      firstParameter = index;
   }

   int getParameterCount()
   {
      return parameters.size();
   }

   protected void debugNull(FndSqlValue val, int colNr)
   {
      log.info(colNr + ": (" + val.getType().getName() + ") = NULL");
   }

   /**
    * Returns the driver's native form of the SQL for logging and for the timing label, falling
    * back to the given text when there is no connection or the driver fails.
    */
   protected String nativeSql(String sql)
   {
      String str;
      try
      {
         if (c == null)
            str = sql;
         else
           str = c.nativeSQL(sql);
      }
      catch (SQLException e)
      {
         str = sql;
      }
      return str;
   }

   protected String nativeSql(FndAutoString sql)
   {
      return nativeSql(sql.toString());
   }

   protected abstract void setTimestamp(int colNr, java.sql.Timestamp timestampValue) throws IfsException;

   /**
    * Overridable hook used for binding NUMBER parameters, so a subclass can change how doubles are
    * sent.
    */
   protected void setDouble(int colNr, double value) throws IfsException, SQLException
   {
      stmt.setDouble(colNr, value);
   }

   /**
    * Binds the parameters from firstParameter onward, registers OUT and INOUT positions, and under
    * info logging builds one log entry for all bound values; the execute methods call it just
    * before running the statement.
    */
   protected void bindArguments() throws IfsException, SQLException
   {
      int colNr = firstParameter;
      FndPlsqlLogTagger tagger = null;
      // The bind log is built only when there is at least one parameter and info logging is on.
      if (parameters.size() > 0 && log.info)
      {
         tagger = new FndPlsqlLogTagger(isRecursive());
         tagger.startBindParameters();
      }
      // Result tracking restarts on every bind so positions from an earlier execution are not
      // waited on.
      plsqlResultList = null;

      // Cleared on each bind so a position marked in an earlier execution is not treated as a
      // short CLOB now.
      shortClobs.clear();
      // colNr starts at firstParameter and is incremented before use, so list index nr binds at
      // position nr + 1; with firstParameter 2, list index 2 binds at position 3.
      for (int nr = firstParameter; nr < parameters.size(); nr++)
      {
         FndSqlValue val = parameters.get(nr);
         int direction = val.getDirection();
         FndSqlType type = val.getType();
         colNr++;

         String value = null;
         // Direction 0 = IN, 1 = OUT, 2 = IN/OUT
         if (direction == FndSqlValue.DIRECTION_IN ||
             direction == FndSqlValue.DIRECTION_INOUT)
         {
            if (val.isNull())
            {
               // The null type comes from toJavaSqlType, which throws SystemException for a type
               // it does not map.
               stmt.setNull(colNr, toJavaSqlType(type));
            }
            else
            {
               // Only a non-null LONG_TEXT input on a callable statement with the Oracle driver
               // and fewer than 32766 characters is marked; a 100-character text is bound with
               // setString, while a 40000-character text goes through a character stream.
               if (type == FndSqlType.LONG_TEXT &&
                   callable &&
                   val.getStringValue().length() < 32766 &&
                   FndJdbcDriver.getCurrentDriver() == FndJdbcDriver.ORACLE)
                  shortClobs.set(colNr);

               // STRING, LONG and TEXT are all sent as plain strings.
               if (type == FndSqlType.STRING ||
                   type == FndSqlType.LONG ||
                   type == FndSqlType.TEXT)
               {
                  stmt.setString(colNr, val.getStringValue());
                  if (log.info) value = val.getStringValue();
               }
               else if (type == FndSqlType.TIME)
               {
                  stmt.setTime(colNr, val.getTimeValue());
                  if (log.info) value = val.getTimeValue().toString();
               }
               else if (type == FndSqlType.TIMESTAMP)
               {
                  // Timestamp binding is left to the subclass.
                  setTimestamp(colNr, val.getTimestampValue());
                  if (log.info) value = val.getTimestampValue().toString();
               }
               else if (type == FndSqlType.DATE)
               {
                  stmt.setDate(colNr, val.getDateValue());
                  if (log.info) value = val.getDateValue().toString();
               }
               else if (type == FndSqlType.BOOLEAN)
               {
                  stmt.setBoolean(colNr, val.getBooleanValue());
                  if (log.info)
                  {
                     if (val.getBooleanValue())
                        value = "TRUE";
                     else
                        value = "FALSE";
                  }
               }
               else if (type == FndSqlType.DECIMAL)
               {
                  stmt.setBigDecimal(colNr, val.getDecimalValue());
                  if (log.info) value = val.getDecimalValue().toString();
               }
               else if (type == FndSqlType.INTEGER)
               {
                  stmt.setLong(colNr, val.getLongValue());
                  if (log.info) value = Long.toString(val.getLongValue());
               }
               else if (type == FndSqlType.NUMBER)
               {
                  setDouble(colNr, val.getDoubleValue());
                  if (log.info) value = Double.toString(val.getDoubleValue());
               }
               else if (type == FndSqlType.BINARY)
               {
                  stmt.setBinaryStream(colNr, new ByteArrayInputStream(val.getBinaryValue()), val.getBinaryValue().length);
                  // Only the size of binary data is logged, never its contents.
                  if (log.info) value = formatSize(val.getBinaryValue().length);
               }
               else if (type == FndSqlType.LONG_TEXT)
               {
                  if (isShortClobParameter(colNr))
                     //XXX: Workaround for Oracle JDBC
                     stmt.setString(colNr, val.getStringValue());
                  else
                     stmt.setCharacterStream(colNr, new StringReader(val.getStringValue()), val.getStringValue().length());
                  // Long text is logged as its first 30 characters plus its length.
                  if (log.info) value = longTextLogImage(val.getStringValue());
               }
               else if (type == FndSqlType.LONGRAW)
               {
                  stmt.setBinaryStream(colNr, new ByteArrayInputStream(val.getBinaryValue()), val.getBinaryValue().length);
                  if (log.info) value = formatSize(val.getBinaryValue().length);
               }
            }
         }

         // An INOUT parameter is both bound above and registered here at the same position;
         // registration casts to CallableStatement, so OUT and INOUT parameters need a statement
         // prepared with prepareCall.
         if (direction == FndSqlValue.DIRECTION_OUT ||
             direction == FndSqlValue.DIRECTION_INOUT)
         {
            registerOutParameter(val, colNr);
            // Positions are tracked only under info logging, since they serve only to decide when
            // the returned-value log is complete.
            if (log.info)
            {
               if (plsqlResultList == null)
                  plsqlResultList = new ArrayList<>();
               plsqlResultList.add(colNr);
            }
         }

         // The logged value stays null for OUT-only and null input parameters.
         if (tagger != null)
            tagger.addBindParameter(colNr, val, value);
      }

      if (tagger != null)
      {
         tagger.endBindParameters();
         log.info(tagger.getLogText());
      }
   }

   /**
    * Registers the JDBC type for an OUT position; a CLOB position marked as a short CLOB is
    * registered as VARCHAR to match its setString binding and the getString read in
    * getShortTextImpl.
    */
   protected void registerOutParameter(FndSqlValue param, int parameterIndex) throws IfsException
   {
      CallableStatement cstmt = (CallableStatement)stmt;
      try
      {
         int sqlType = toJavaSqlType(param.getType());
         // XXX: Workaround for Oracle JDBC
         if (sqlType == Types.CLOB &&
             isShortClobParameter(parameterIndex))
            sqlType = Types.VARCHAR;
         cstmt.registerOutParameter(parameterIndex, sqlType);
      }
      catch (SQLException e)
      {
         checkError(e);
         throw new SystemException(e, "STMTREGOUT: Failed registering out/inout parameter &1", param.getName());
      }
   }

   /**
    * Prepare a call statement.
    * @param sql The statement to be prepared.
    * @exception IfsException is an exception is thrown (SQL error when preparing statement).
    */
   public void prepareCall(String sql) throws IfsException
   {
      // The SQL text is stored before preparing so the timing counters of later executions are
      // labelled with it.
      setSqlText(sql, false);
      if (log.info)
         log.info("Preparing call:&1", FndPlsqlLogTagger.tagStatement(nativeSql(sql), isRecursive()));
      try
      {
         stmt = c.prepareCall(sql);
         // A JDBC maximum field size of zero means no limit on column value length.
         stmt.setMaxFieldSize(0);
            // The statement switches to callable mode only after the prepare succeeded.
            callable = true;
      }
      catch (SQLException e)
      {
         checkError(e);
         throw new SystemException(e, "STMTPREPCALL:Can not prepare statement (&1). Exception is: &2", sql, getMessage(e));
      }
   }

   /**
    * Prepare a call statement.
    * @param sql The statement to be prepared.
    * @exception IfsException is an exception is thrown (SQL error when preparing statement).
    */
   public void prepareCall(FndAutoString sql) throws IfsException
   {
      prepareCall(sql.toString());
   }

   /**
    * Prepare a statement (non-callable). Statement will not be updatable.
    * @param sql The statement to be prepared.
    * @exception IfsException is an exception is thrown (SQL error when preparing statement).
    */
   public void prepare(FndAutoString sql) throws IfsException
   {
      prepareStatement(sql.toString(), false);
   }

   /**
    * Prepare a statement (non-callable). Statement will not be updatable.
    * @param sql The statement to be prepared.
    * @exception IfsException is an exception is thrown (SQL error when preparing statement).
    */
   public void prepare(String sql) throws IfsException
   {
      prepareStatement(sql, false);
   }

   /**
    * Prepare a statement (non-callable).
    * @param sql The statement to be prepared.
    * @param updateable If set to true statement is prepare so that fetched
    * rows may be updated afterwards.
    * @exception IfsException is an exception is thrown (SQL error when preparing statement).
    */
   public void prepare(FndAutoString sql, boolean updateable) throws IfsException
   {
      prepareStatement(sql.toString(), updateable);
   }

   /**
    * Prepare a statement (non-callable).
    * @param sql The statement to be prepared.
    * @param updateable If set to true statement is prepare so that fetched
    * rows may be updated afterwards.
    * @exception IfsException is an exception is thrown (SQL error when preparing statement).
    */
   public void prepare(String sql, boolean updateable) throws IfsException
   {
      prepareStatement(sql, updateable);
   }

   /**
    * Prepare a statement (non-callable).
    * @param sql The statement to be prepared.
    * @param updateable If set to true statement is prepare so that fetched
    * rows may be updated afterwards.
    * @exception IfsException is an exception is thrown (SQL error when preparing statement).
    */
   protected void prepareStatement(FndAutoString sql, boolean updateable) throws IfsException
   {
      prepareStatement(sql.toString(), updateable);
   }

   /**
    * Prepare a statement (non-callable).
    * @param sql The statement to be prepared.
    * @param updateable If set to true statement is prepare so that fetched
    * rows may be updated afterwards.
    * @exception IfsException is an exception is thrown (SQL error when preparing statement).
    */
   protected void prepareStatement(String sql, boolean updateable) throws IfsException
   {
      // Unlike prepareCall this leaves callable unchanged; only close resets it to false.
      setSqlText(sql, updateable);
      if (log.info)
         log.info("Preparing statement:&1", FndPlsqlLogTagger.tagStatement(nativeSql(sql), isRecursive()));
      try
      {
         // The updatable case asks for a forward-only result set with updatable concurrency; the
         // statement itself is prepared from the unmodified sql, not from the stored text.
         if (!updateable)
            stmt = c.prepareStatement(sql);
         else
            stmt = c.prepareStatement(sql, java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_UPDATABLE);
         stmt.setMaxFieldSize(0);
      }
      catch (SQLException e)
      {
         checkError(e);
         throw new SystemException(e, "STMTPREPFAIL:Can not prepare statement (&1). Exception is: &2", sql, getMessage(e));
      }
   }

   /**
    * Execute the currently prepared statement.
    * @exception IfsException may be thrown if a SQL error occurs.
    */
   public final void executeQuery() throws IfsException
   {
      // Binds, sets the connection's timeout, executes and wraps the JDBC result set in an
      // FndResultSet that owns the timing counter.
      try
      {
         bindArguments();
         if (log.trace) log.trace("Executing statement &1", toString());
         // Only this execute method resets the byte count; executeUpdate and execute leave it
         // unchanged.
         fetchedSize = 0;
         stmt.setQueryTimeout(fndConnection.getStatementExecutionTimeout());
         TimingsLogger timingsLog = LogMgr.getTimingsLogger();
         TimingsLogger.Counter counter = timingsLog.createCounter(sqlText);
         result = null;
         try
         {
            // The counter is stopped rather than finished because the result set keeps it; close
            // later calls finishCounter on that result set.
            result = new FndResultSet(stmt.executeQuery(), counter);
            counter.stop();
         }
         finally
         {
            // result is still null only when executeQuery or the wrapping threw, so the counter is
            // finished here to avoid leaving it open.
            if (result == null)
               counter.finish();
         }

         FndDebug.increaseSqlStmtCounter(1);
         if (log.trace) log.trace("Statement &1 executed", toString());
      }
      catch (SQLException e)
      {
         // Clearing result makes getFndResult throw STMTNORES after a failed query instead of
         // returning an older result set.
         result = null;
         reportSqlError(e);
         checkError(e);
         throw new SystemException(e, "STMTEXECQRY:Failed executing query (&1)", getMessage(e));
      }
      finally
      {
         if (spoolPlsqlTrace && callable)
            spoolPlSqlTrace();
      }
   }

   /**
    * Execute the currently prepared statement. Use this method when
    * issuing DML (including the use of stored procedures) - either INSERT, UPDATE,
    * or DELETE. If the statement is ane of the above the method return a row count
    * (the number of rows inserted, updated or deleted). The row count for statements
    * other than DML statements is 0.
    * @exception IfsException may be thrown if a SQL error occurs.
    * @return The number of affected rows.
    */
   public final int executeUpdate() throws IfsException
   {
      // The counter is finished immediately because no result set outlives the call; the row count
      // comes straight from JDBC.
      try
      {
         try
         {
            bindArguments();
            if (log.trace) log.trace("Executing statement &1", toString());
            stmt.setQueryTimeout(fndConnection.getStatementExecutionTimeout());
            TimingsLogger timingsLog = LogMgr.getTimingsLogger();
            TimingsLogger.Counter counter = timingsLog.createCounter(sqlText);
            int rows;
            try
            {
               rows = stmt.executeUpdate();
            }
            finally
            {
               counter.finish();
            }
            FndDebug.increaseSqlStmtCounter(1);
            if (log.trace)
            {
               log.trace("Statement &1 executed", toString());
               if (rows == 0)
                  log.trace("No rows processed");
               else
                  log.trace("&1 row(s) processed", String.valueOf(rows));
            }
            return rows;
         }
         catch (SQLException e)
         {
            reportSqlError(e);
            checkError(e);
            throw new SystemException(e, "STMTEXECUPD:Failed executing statement (&1)", getMessage(e));
         }
      }
      finally
      {
         if (spoolPlsqlTrace && callable)
            spoolPlSqlTrace();
      }
   }

   /**
    * Execute the currently prepared statement. Use this method when
    * issuing statements that may return more than one ResultSet.
    * Multiple ResultSet objects may be retrieved by calling
    * the appropriate method. Note that this method may also be used
    * when one or more out parameters and/or a return value are receved.
    * @exception IfsException may be thrown if a SQL error occurs.
    * @return Return 'true' if one or more ResultSet object was returned.
    */
   public final boolean execute() throws IfsException
   {
      // Returns JDBC's flag for whether the first result is a result set, but does not store a
      // result set in the result field, so values from a callable statement are read through the
      // OUT-parameter getters.
      try
      {
         try
         {
            bindArguments();
            if (log.trace) log.trace("Executing statement &1", toString());
            stmt.setQueryTimeout(fndConnection.getStatementExecutionTimeout());
            TimingsLogger timingsLog = LogMgr.getTimingsLogger();
            TimingsLogger.Counter counter = timingsLog.createCounter(sqlText);
            boolean resultSet;
            try
            {
               resultSet = stmt.execute();
            }
            finally
            {
               counter.finish();
            }
            FndDebug.increaseSqlStmtCounter(1);
            if (log.trace) log.trace("Statement &1 executed", toString());
            return resultSet;
         }
         catch (SQLException e)
         {
            reportSqlError(e);
            checkError(e);
            throw new SystemException(e, "STMTEXEC: Failed executing statement (&1)", getMessage(e));
         }
      }
      finally
      {
         if (spoolPlsqlTrace && callable)
            spoolPlSqlTrace();
      }
   }

   /**
    * Return the LAST result set produced by this statement. Note that
    * only one result set may be accessed at any time.
    * Fetching the last (or only) result set returned by a statement
    * is the most common situation.
    * @return The result set produced by the statement.
    */
   public ResultSet getResult() throws SystemException
   {
      return getFndResult().getResultSet();
   }

   /**
    * Return the LAST result set produced by this statement. Note that
    * only one result set may be accessed at any time.
    * Fetching the last (or only) result set returned by a statement
    * is the most common situation.
    * @return The result set produced by the statement.
    */
   public FndResultSet getFndResult() throws SystemException
   {
      // Throws rather than returning null, so callers need no null check but must have run
      // executeQuery or installed a cursor first.
      if (result != null)
         return result;
      throw new SystemException("STMTNORES:Result from statement can not be fetched");
   }

   /**
    * Report whether the last value read from the result set was null.
    * @return true if last value read was null; false otherwise.
    */
   public boolean resultWasNull() throws IfsException
   {
      try
      {
         // Refers to the last column read from the result set; OUT parameters use parameterWasNull
         // instead.
         return getFndResult().wasNull();
      }
      catch (SQLException e)
      {
         checkError(e);
         throw new SystemException(e, "STMTWASNULL:Unable to determine if result was null error is: &1", getMessage(e));
      }
   }

   /**
    * Close this statement object.
    * All ResultSets are automatically closed when a statement
    * is closed.
    * This method is implicitly called from the AutoCloseable
    * extension, so the statement may be used in a try-with-resources block.
    * SQL errors when closing are logged.
    */
   @Override
   public synchronized void close() throws SystemException
   {
      // Finishes the result set's timing counter, logs statement warnings under debug and closes
      // the JDBC statement, which also closes its result sets.
      try
      {
         if(result != null)
            result.finishCounter();

         if (stmt != null)
         {
            for (SQLWarning warning = stmt.getWarnings();
                 warning != null; warning = warning.getNextWarning())
            {
               if (log.debug)
                  log.debug("SQLWarning: &1 SQLSTATE=&2, ERRORCODE=&3",
                                   warning.getMessage(),
                                   warning.getSQLState(),
                                   Integer.toString(warning.getErrorCode()));
            }

            if (log.debug) log.debug("Closing statement &1", toString());
            stmt.close();
         }
      }
      catch (SQLException e)
      {
         // SQL errors while closing are only logged, so close never rethrows them.
         log.error(e, "Unable to close statement &1", toString());
      }
      finally
      {
         // The state is reset even if closing failed, so the object can be prepared again.
         // firstParameter is reset as well.
         stmt = null;
         firstParameter = 0;
         callable = false;
         result = null;
         parameters.clear();
         fetchedSize = 0;
      }
   }

   /**
    * Converts the attribute into a new SQL value and appends it as an IN parameter at the next
    * position.
    */
   public void defineInParameter(FndAttribute attr) throws SystemException
   {
      FndSqlValue value = FndAttributeInternals.toFndSqlValue(attr);
      value.setDirection(FndSqlValue.DIRECTION_IN);
      parameters.add(value);
   }

   public void defineInParameter(FndSqlValue value) throws SystemException
   {
      // The direction is set on the caller's own object, not on a copy.
      value.setDirection(FndSqlValue.DIRECTION_IN);
      parameters.add(value);
   }

   /**
    * Appends the value with whatever direction it already has.
    */
   public void defineParameter(FndSqlValue value)
   {
      parameters.add(value);
   }

   public void defineOutParameter(String name, FndSqlType type) throws SystemException
   {
      // A new OUT value with only a name and type; the result is read later through the getter for
      // that position.
      FndSqlValue value = new FndSqlValue(name, type);
      value.setDirection(FndSqlValue.DIRECTION_OUT);
      parameters.add(value);
   }

   public void defineInOutParameter(FndSqlValue value) throws SystemException
   {
      value.setDirection(FndSqlValue.DIRECTION_INOUT);
      parameters.add(value);
   }

   /**
    * Check if the statement has produced a result set.
    * This is done automatically when the user tries to
    * read values for attributes or parameters.
    */
   public void checkResult() throws SystemException
   {
      if (result == null)
         throw new SystemException("STMTCHKRES:Can not get result from statement");
   }

   /**
    * On a callable statement the value comes from the OUT parameter and adds nothing to
    * fetchedSize; otherwise from the result set, where "abc" adds 6.
    */
   @Override
   public String getString(int colNr) throws IfsException
   {
      try
      {
         String value;
         if (callable)
            value = getOutString(colNr);
         else
         {
            checkResult();
            value = result.getString(colNr);
            if (value != null)
               fetchedSize += 2 * value.length();
         }
         return value;
      }
      catch (SQLException e)
      {
         checkError(e);
         throw new SystemException(e, "STMTGETSTR:Unable to get string value from database (error is: &1)", getMessage(e));
      }
   }

   protected String getOutString(int parameterIndex) throws SQLException
   {
      String value = ((CallableStatement)stmt).getString(parameterIndex);
      if (log.info) logResultValue(parameterIndex, value);
      return value;
   }

   @Override
   public String getText(int colNr) throws IfsException
   {
      // Text columns are read exactly like strings.
      return getString(colNr);
   }

   @Override
   public boolean getBoolean(int colNr) throws IfsException
   {
      try
      {
         boolean value;
         if (callable)
            value = getOutBoolean(colNr);
         else
         {
            checkResult();
            value = result.getBoolean(colNr);
            // One byte is counted even when the column is SQL NULL and false is returned.
            fetchedSize ++;
         }
         return value;
      }
      catch (SQLException e)
      {
         checkError(e);
         throw new SystemException(e, "STMTGETBOOL:Unable to get boolean value from database (error is: &1)", getMessage(e));
      }
   }

   protected boolean getOutBoolean(int parameterIndex) throws SQLException
   {
      boolean value = ((CallableStatement)stmt).getBoolean(parameterIndex);
      if (log.info) logResultValue(parameterIndex, String.valueOf(value));
      return value;
   }

   /**
    * Overridable buffer size for copying BLOB data; by default DEFAULT_BUFFER_SIZE regardless of
    * the BLOB.
    */
   protected int getBufferSize(java.sql.Blob blob)
   {
      return DEFAULT_BUFFER_SIZE;
   }

   /**
    * Copies the BLOB into memory; an empty BLOB and a missing one both give null, and unlike
    * getString the byte count grows for callable statements too.
    */
   @Override
   public byte[] getBinary(int colNr) throws IfsException
   {
      FndByteBufferOutputStream output = new FndByteBufferOutputStream();
      byte[] value = null;
      if (getBinary(colNr, output))
      {
         value = output.getBytes();
         if (value.length == 0)
            value = null;
      }
      if (callable && log.info)
         logResultValue(colNr, value == null ? null : formatSize(value.length));
      if (value != null)
         fetchedSize += value.length;
      return value;
   }

   /**
    * Streams the BLOB into the manager's output stream, closes the manager and reports whether a
    * value was present.
    */
   @Override
   public boolean getBinary(int colNr, FndOutputStreamManager outputMgr) throws IfsException
   {
      OutputStream output = outputMgr.getOutputStream();
      boolean notNull = getBinary(colNr, output);
      outputMgr.close();
      return notNull;
   }

   /**
    * Gets the locator from an OUT parameter or the result set, copies it chunk by chunk and frees
    * the locator in finally; false means no locator or no input stream.
    */
   private boolean getBinary(int colNr, OutputStream output) throws IfsException
   {
      Blob blob = getBlob(colNr);

      if (blob == null)
         return false;

      try
      {
         try (InputStream input = blob.getBinaryStream())
         {
            if (input != null)
            {
               byte[] buffer = new byte[getBufferSize(blob)];
               int length;
               while ((length = input.read(buffer)) != -1)
                  output.write(buffer, 0, length);
               return true;
            }
            return false;
         }
      }
      catch (IOException e)
      {
         // An I/O failure whose message contains this Oracle error code is reported as a
         // UserAbortException with STMTABORTED; any other I/O failure becomes STMTGETBINIO.
         if (e.getMessage().contains("ORA-01013"))
            throw new UserAbortException(e, Texts.STMTABORTED);
         throw new SystemException(e, "STMTGETBINIO:Unable to retrieve binary value from database (error is: &1)", getMessage(e));
      }
      catch (SQLException e)
      {
         checkError(e);
         throw new SystemException(e, "STMTGETBIN:Unable to retrieve binary value from database (error is: &1)", getMessage(e));
      }
      finally
      {
         try
         {
            blob.free();
         }
         catch (SQLException e)
         {
            log.error(e, "Failed freeing blob");
         }
      }
   }

   /**
    * Reads the raw bytes directly with getBytes rather than through a LOB locator; only result-set
    * reads count toward fetchedSize.
    */
   @Override
   public byte[] getLongRaw(int colNr) throws IfsException
   {
      try
      {
         byte[] value;
         if (callable)
            value = getOutLongRaw(colNr);
         else
         {
            checkResult();
            value = result.getBytes(colNr);
            if (value != null)
               fetchedSize += value.length;
         }
         return value;
      }
      catch (SQLException e)
      {
         checkError(e);
         throw new SystemException(e, "STMTGETLRAW:Unable to retreive binary value from database (error is: &1)", getMessage(e));
      }
   }

   protected byte[] getOutLongRaw(int parameterIndex) throws SQLException
   {
      byte[] value = ((CallableStatement)stmt).getBytes(parameterIndex);
      if (log.info)
         logResultValue(parameterIndex, (value == null ? null : formatSize(value.length)));
      return value;
   }

   @Override
   public java.sql.Date getDate(int colNr) throws IfsException
   {
      try
      {
         Date value;
         if (callable)
            value = getOutDate(colNr);
         else
         {
            checkResult();
            value = result.getDate(colNr);
            // Dates are counted as 8 bytes, and only when not null.
            if (value != null)
               fetchedSize += 8;
         }
         return value;
      }
      catch (SQLException e)
      {
         checkError(e);
         throw new SystemException(e, "STMTGETDAT:Unable to retreive date value from database (error is: &1)", getMessage(e));
      }
   }

   protected java.sql.Date getOutDate(int parameterIndex) throws SQLException
   {
      java.sql.Date value = ((CallableStatement)stmt).getDate(parameterIndex);
      if (log.info) logResultValue(parameterIndex, String.valueOf(value));
      return value;
   }

   @Override
   public BigDecimal getBigDecimal(int colNr) throws IfsException
   {
      try
      {
         BigDecimal value;
         if (callable)
            value = getOutBigDecimal(colNr);
         else
         {
            checkResult();
            value = result.getBigDecimal(colNr);
            // A fixed estimate of 20 bytes is added for any non-null decimal, whatever its digit
            // count.
            if (value != null)
               fetchedSize += 20;
         }
         return value;
      }
      catch (SQLException e)
      {
         checkError(e);
         throw new SystemException(e, "STMTGETDEC:Unable to retreive decimal value from database (error is: &1)", getMessage(e));
      }
   }

   protected BigDecimal getOutBigDecimal(int parameterIndex) throws SQLException
   {
      BigDecimal value = ((CallableStatement)stmt).getBigDecimal(parameterIndex);
      if (log.info) logResultValue(parameterIndex, String.valueOf(value));
      return value;
   }

   @Override
   public long getLong(int colNr) throws IfsException
   {
      try
      {
         long value;
         if (callable)
            value = getOutLong(colNr);
         else
         {
            checkResult();
            value = result.getLong(colNr);
            // Eight bytes are added even for SQL NULL, for which JDBC returns 0.
            fetchedSize += 8;
         }
         return value;
      }
      catch (SQLException e)
      {
         checkError(e);
         throw new SystemException(e, "STMTGETLONG:Unable to retreive long value from database (error is: &1)", getMessage(e));
      }
   }

   protected long getOutLong(int parameterIndex) throws SQLException
   {
      long value = ((CallableStatement)stmt).getLong(parameterIndex);
      if (log.info) logResultValue(parameterIndex, String.valueOf(value));
      return value;
   }

   public int getInt(int colNr) throws IfsException
   {
      try
      {
         int value;
         if (callable)
            value = getOutInt(colNr);
         else
         {
            checkResult();
            value = result.getInt(colNr);
            // Four bytes are counted per int read from the result set, null or not.
            fetchedSize += 4;
         }
         return value;
      }
      catch (SQLException e)
      {
         checkError(e);
         throw new SystemException(e, "STMTGETINT:Unable to retreive int value from database (error is: &1)", getMessage(e));
      }
   }

   protected int getOutInt(int parameterIndex) throws SQLException
   {
      int value = ((CallableStatement)stmt).getInt(parameterIndex);
      if (log.info) logResultValue(parameterIndex, String.valueOf(value));
      return value;
   }

   @Override
   public double getDouble(int colNr) throws IfsException
   {
      try
      {
         double value;
         if (callable)
            value = getOutDouble(colNr);
         else
         {
            checkResult();
            value = result.getDouble(colNr);
            fetchedSize += 8;
         }
         return value;
      }
      catch (SQLException e)
      {
         checkError(e);
         throw new SystemException(e, "STMTGETDBL:Unable to retreive double value from database (error is: &1)", getMessage(e));
      }
   }

   protected double getOutDouble(int parameterIndex) throws SQLException
   {
      double value = ((CallableStatement)stmt).getDouble(parameterIndex);
      if (log.info) logResultValue(parameterIndex, String.valueOf(value));
      return value;
   }

   /**
    * Overridable buffer size for copying CLOB data; by default DEFAULT_BUFFER_SIZE.
    */
   protected int getBufferSize(java.sql.Clob clob)
   {
      return DEFAULT_BUFFER_SIZE;
   }

   @Override
   public String getLongText(int colNr) throws IfsException
   {
      // A position marked as a short CLOB is read as a string; all others go through the CLOB
      // locator, and the byte count grows for both callable and plain statements, so 10 characters
      // add 20.
      String value = isShortClobParameter(colNr) ? getShortTextImpl(colNr) : getLongTextImpl(colNr);

      if (callable && log.info) logResultValue(colNr, longTextLogImage(value));
      if (value != null)
         fetchedSize += 2 * value.length();
      return value;
   }


   /**
    * Reached only when isShortClobParameter is true, which already implies a callable statement,
    * so the cast holds.
    */
   private String getShortTextImpl(int colNr) throws IfsException
   {
      try
      {
         return ((CallableStatement)stmt).getString(colNr);
      }
      catch (SQLException e)
      {
         checkError(e);
         throw new SystemException(e, "STMTGETSTR:Unable to get string value from database (error is: &1)", getMessage(e));
      }
   }

   /**
    * Reads the CLOB through its character stream into a string; an empty CLOB returns null just
    * like a missing one.
    */
   protected String getLongTextImpl(int colNr) throws IfsException
   {
      Clob clob = getClob(colNr);

      if (clob == null)
         return null;

      // The reader is closed before the finally block runs, so the CLOB is freed only after its
      // stream is closed.
      try (Reader input = clob.getCharacterStream())
      {
         try (StringWriter output = new StringWriter())
         {
            if (input != null)
            {
               char[] buffer = new char[getBufferSize(clob)];
               int length;
               while ((length = input.read(buffer)) != -1)
                  output.write(buffer, 0, length);
               String value = output.toString();
               if (value.length() == 0)
                  value = null;
               return value;
            }
            return null;
         }
      }
      catch (IOException e)
      {
         // As in BLOB reads, this Oracle error code in the message turns the failure into a user
         // abort.
         if (e.getMessage().contains("ORA-01013"))
            throw new UserAbortException(e, Texts.STMTABORTED);
         throw new SystemException(e, "STMTGETLTXTIO:Unable to retreive long text value from database (error is: &1", getMessage(e));
      }
      catch (SQLException e)
      {
         checkError(e);
         throw new SystemException(e, "STMTGETLTXT:Unable to retreive long text value from database (error is: &1)", getMessage(e));
      }
      finally
      {
         try
         {
            clob.free();
         }
         catch (SQLException e)
         {
            log.error(e, "Failed freeing clob");
         }
      }
   }

   @Override
   public java.sql.Time getTime(int colNr) throws IfsException
   {
      try
      {
         Time value;
         if (callable)
            value = getOutTime(colNr);
         else
         {
            checkResult();
            value = result.getTime(colNr);
            if (value != null)
               fetchedSize += 8;
         }
         return value;
      }
      catch (SQLException e)
      {
         checkError(e);
         throw new SystemException(e, "STMTGETTIM:Unable to retreive time value from database (error is: &1)", getMessage(e));
      }
   }

   protected java.sql.Time getOutTime(int parameterIndex) throws SQLException
   {
      java.sql.Time value = ((CallableStatement)stmt).getTime(parameterIndex);
      if (log.info) logResultValue(parameterIndex, String.valueOf(value));
      return value;
   }

   @Override
   public java.sql.Timestamp getTimestamp(int colNr) throws IfsException
   {
      try
      {
         Timestamp value;
         if (callable)
            value = getOutTimestamp(colNr);
         else
         {
            checkResult();
            // Result-set timestamps are read with the UTC calendar, whereas getOutTimestamp reads
            // OUT parameters without a calendar.
            value = result.getTimestamp(colNr, utcCalendar);
            if (value != null)
               fetchedSize += 8;
         }
         return value;

      }
      catch (SQLException e)
      {
         checkError(e);
         throw new SystemException(e, "STMTGETTS:Unable to retreive timestamp value from database (error is: &1)", getMessage(e));
      }
   }

   protected Timestamp getOutTimestamp(int parameterIndex) throws SQLException
   {
      Timestamp value = ((CallableStatement)stmt).getTimestamp(parameterIndex);
      if (log.info) logResultValue(parameterIndex, String.valueOf(value));
      return value;
   }

   public java.sql.ResultSet getCursor(int parameterIndex) throws IfsException
   {
      return getFndCursor(parameterIndex).getResultSet();
   }

   /**
    * Returns a ref cursor OUT parameter as an FndResultSet that keeps the open timing counter; a
    * null cursor yields null, and plain statements are rejected with STMTGETCURSOR1.
    */
   public FndResultSet getFndCursor(int parameterIndex) throws IfsException
   {
      try
      {
         if (callable)
         {
            // Log timing.
            TimingsLogger timingsLog = LogMgr.getTimingsLogger();
            TimingsLogger.Counter counter = timingsLog.createCounter(sqlText);
            FndResultSet fndResult = null;
            try
            {
               ResultSet rs = (ResultSet) ((CallableStatement)stmt).getObject(parameterIndex);

               // The ref cursor may be null
               if (rs == null)
                  return null;

               fndResult = new FndResultSet(rs, counter);
               counter.stop();
               return fndResult;
            }
            finally
            {
               // fndResult is still null when the cursor was null or wrapping failed, so the
               // counter is finished here; otherwise the result set owns it.
               if (fndResult == null)
                  counter.finish();
            }
         }
         else
            throw new SystemException("STMTGETCURSOR1:Method getCursor() is valid only for callable statement");
      }
      catch (SQLException e)
      {
         checkError(e);
         throw new SystemException(e, "STMTGETCURSOR2:Unable to retreive Ref Cursor from database (error is: &1)", getMessage(e));
      }
   }

   // protected methods

   abstract void initializeLocator(FndAttribute attr, FndAutoString updstr);

   /**
    * Uses integer division and strict comparisons, so 1024 gives "1024 bytes", 1536 gives "1 KB"
    * and 3500000 gives "3 MB".
    */
   protected String formatSize(int size)
   {
      String str;
      if (size > (1024*1024*1024))
         str = Integer.toString(size / (1024*1024*1024)) + " GB";
      else if (size > (1024*1024))
         str = Integer.toString(size / (1024*1024)) + " MB";
      else if (size > 1024)
         str = Integer.toString(size / (1024)) + " KB";
      else
         str = Integer.toString(size) + " bytes";
      return str;
   }

   /**
    * Gets the BLOB locator from the OUT parameter on callable statements, otherwise from the
    * current result set.
    */
   protected Blob getBlob(int colNr) throws IfsException
   {
      try
      {
         if (callable)
            return ((CallableStatement)stmt).getBlob(colNr);
         else
         {
            checkResult();
            return result.getBlob(colNr);
         }
      }
      catch (SQLException e)
      {
         checkError(e);
         throw new SystemException(e, "STMTGETBLOB:Could not get BLOB locator");
      }
   }

   abstract void updateBlob(int colNr, byte[] byteArray) throws IfsException;

   abstract void updateBlob(int colNr, FndInputStreamManager inputMgr) throws IfsException;

   /**
    * Same source selection as getBlob, returning a CLOB locator.
    */
   protected Clob getClob(int colNr) throws IfsException
   {
      try
      {
         if (callable)
            return ((CallableStatement)stmt).getClob(colNr);
         else
         {
            checkResult();
            return result.getClob(colNr);
         }
      }
      catch (SQLException e)
      {
         checkError(e);
         throw new SystemException(e, "STMTGETBLOB:Could not get CLOB locator");
      }
   }

   abstract void updateClob(int colNr, String text) throws IfsException;

   /**
    * Maps the framework type to a java.sql.Types code for null binding and OUT registration;
    * BOOLEAN maps to TINYINT and INTEGER to BIGINT, matching setLong, and a type without a branch
    * here raises STMTSQLTYPE.
    */
   protected int toJavaSqlType(FndSqlType type) throws SystemException
   {
      if (type == FndSqlType.BINARY)
         return Types.BLOB;
      else if (type == FndSqlType.BOOLEAN)
         return Types.TINYINT;
      else if (type == FndSqlType.DATE)
         return Types.DATE;
      else if (type == FndSqlType.DECIMAL)
         return Types.DECIMAL;
      else if (type == FndSqlType.INTEGER)
         return Types.BIGINT;
      else if (type == FndSqlType.LONG_TEXT)
         return Types.CLOB;
      else if (type == FndSqlType.NUMBER)
         return Types.DOUBLE;
      else if (type == FndSqlType.STRING)
         return Types.VARCHAR;
      else if (type == FndSqlType.TEXT)
         return Types.VARCHAR;
      else if (type == FndSqlType.TIME)
         return Types.TIME;
      else if (type == FndSqlType.TIMESTAMP)
         return Types.TIMESTAMP;
      else if (type == FndSqlType.LONGRAW)
         return Types.LONGVARBINARY;
      else
         throw new SystemException("STMTSQLTYPE:Unknown SQL type");
   }

   /**
    * Reports whether the OUT parameter read most recently through a getter was SQL NULL; only
    * valid on callable statements.
    */
   public boolean parameterWasNull() throws IfsException
   {
      try
      {
         if (!callable)
            throw new SystemException("STMTWASNULL:Method parameterWasNull() is valid only for callable statement");
         return ((CallableStatement)stmt).wasNull();
      }
      catch (SQLException e)
      {
         checkError(e);
         throw new SystemException(e, "STMTWASNULLSQL:Unable to check if OUT parameter was null");
      }
   }

   /**
    * Trims the exception message for inclusion in error texts; a null message stays null.
    */
   protected String getMessage(Exception e)
   {
      String msg = e.getMessage();
      if (msg != null)
         msg = msg.trim();
      return msg;
   }

   protected abstract void reportSqlError(SQLException e);

   /**
    * Constant capability answers that subclasses may override for their driver.
    */
   public boolean supportsDefineColumnType()
   {
      return true;
   }

   public boolean defineRefCursorVariable()
   {
      return true;
   }

   public boolean closeRefCursorStatement()
   {
      return false;
   }

   /**
    * Always takes the cursor from position 1, so the ref cursor must be the first parameter; a
    * null cursor is passed on as null.
    */
   public FndRefCursor getRefCursor() throws IfsException
   {
      return new FndRefCursor(getFndCursor(1), fndConnection);
   }

   public final String getSqlText()
   {
      return sqlText;
   }

   /**
    * Stores the driver-native text; for updatable statements every uppercase "SELECT" is replaced
    * with a select that adds a rowid alias column, but only in this stored text, since
    * prepareStatement prepares the original sql.
    */
   private void setSqlText(String sqlText, boolean updatable)
   {
      sqlText = nativeSql(sqlText);

      if (updatable)
         sqlText = sqlText.replace("SELECT", "select rowid as \"__Oracle_JDBC_interal_ROWID__\",");

      this.sqlText = sqlText;
   }

   /**
    * Adds one returned value to the pending result log, creating the tagger on first use; the log
    * is written only once every tracked OUT position has been read.
    */
   private void logResultValue(int pos, String value)
   {

      if (plsqlResultTagger == null)
      {
         plsqlResultTagger = new FndPlsqlLogTagger(isRecursive());
         plsqlResultTagger.startResultParameters();
      }
      plsqlResultTagger.addResultParameter(pos, parameters.get(pos - 1), value);

      if (plsqlResultList != null)
      {
         // Boxing to Integer makes this remove the matching position by value rather than removing
         // by list index.
         plsqlResultList.remove(Integer.valueOf(pos));
         if (plsqlResultList.isEmpty())
            closePlsqlResultLog();
      }
   }

   /**
    * Writes the collected result log at info level and drops the tracking state so the next
    * execution starts fresh.
    */
   private void closePlsqlResultLog()
   {
      plsqlResultTagger.endResultParameters();
      log.info(plsqlResultTagger.getLogText());
      plsqlResultList = null;
      plsqlResultTagger = null;
   }

   private boolean isRecursive()
   {
      return recursive;
   }

   /**
    * Marks the statement as recursive for log tagging; nothing here clears the flag, and close
    * leaves it set.
    */
   public void setRecursive()
   {
      recursive =  true;
   }

   /**
    * Builds a short log image: a 45-character text becomes its first 30 characters, "..." and "
    * (45 characters)", while a text of 30 characters or fewer is kept whole.
    */
   private static String longTextLogImage(String value)
   {
      if (value == null)
         return null;

      return (value.length() > 30 ? value.substring(0, 30) + "..." : value) + " (" + value.length() + " characters)";
   }

}
