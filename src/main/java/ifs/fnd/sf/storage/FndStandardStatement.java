/*
 * Maps SQL errors raised by statements onto the framework's exception types, streams binary and
 * long-text column values through JDBC Blob and Clob objects, and fetches the PL/SQL trace after a
 * call. reportSqlError builds a text dump of the database user, error message, SQL text and bind
 * values and keeps it in sqlError. checkError later attaches that text to any DatabaseException it
 * throws, so the dump is only present if reportSqlError ran first for the same error. Both methods
 * classify the error through the two exceptionType overloads. initializeLocator emits
 * empty-locator SQL functions for binary and long-text attributes.
 */
package ifs.fnd.sf.storage;

import ifs.fnd.base.ApplicationException;
import ifs.fnd.base.DatabaseException;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.base.UserAbortException;
import ifs.fnd.base.ValidationException;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndBinary;
import ifs.fnd.record.FndInputStreamManager;
import ifs.fnd.record.FndSqlType;
import ifs.fnd.record.FndSqlValue;
import ifs.fnd.record.FndText;
import ifs.fnd.record.serialization.FndAutoString;
import ifs.fnd.sf.FndServerContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;

/**
 * This abstract class can be used as base class when implementing drivers for different
 * databases.
 */
public abstract class FndStandardStatement extends FndStatement
{
   /**
    * Category codes produced by exceptionType; checkError throws a different exception for each,
    * and reportSqlError uses them to decide whether to log.
    */
   private static final int UNKNOWN_EXCEPTION     = -1;
   private static final int APPLICATION_EXCEPTION = 0;
   private static final int SECURITY_EXCEPTION    = 1;
   private static final int VALIDATION_EXCEPTION  = 2;
   private static final int SYSTEM_EXCEPTION      = 3;
   private static final int USER_ABORT            = 4;

   /**
    * Replaced on every reportSqlError call and still null before the first one, in which case the
    * DatabaseException gets null extra info.
    */
   private String sqlError; // SQL error info built in reportSqlError

   protected FndStandardStatement(FndConnection fndConnection)
   {
      super(fndConnection);
   }

   /**
    * Error 604 counts as a user abort only when its message contains ORA-01013. For example, 604
    * with that text gives USER_ABORT, while 604 without it falls through to the int overload and
    * ends as UNKNOWN_EXCEPTION because it is below 20100.
    */
   private static int exceptionType(SQLException exception)
   {
      int errorCode = exception.getErrorCode();
      if (errorCode == 604 && exception.getMessage().contains("ORA-01013"))
         return USER_ABORT;
      return exceptionType(errorCode);
   }

   /**
    * Order matters because the specific codes are tested before the catch-all ">= 20100".
    * Examples: 1013 gives USER_ABORT, 20122 gives VALIDATION, 20106 gives SECURITY, 20100 gives
    * SYSTEM, 20101 or 20130 gives APPLICATION, and 942 gives UNKNOWN.
    */
   private static int exceptionType(int errorCode)
   {
      if (errorCode == 1013)
         return USER_ABORT;
      else if ((errorCode >= 20120) && (errorCode <= 20125))
         return VALIDATION_EXCEPTION;
      else if (errorCode == 20106)
         return SECURITY_EXCEPTION;
      else if (errorCode == 20100)
         return SYSTEM_EXCEPTION;
      else if (errorCode >= 20100)
         return APPLICATION_EXCEPTION;
      else
         return UNKNOWN_EXCEPTION;
   }

   /**
    * Only three database codes map to a DatabaseException kind. Any other code returns null, and
    * checkError then returns without throwing.
    */
   private DatabaseException.ErrorType toDatabaseErrorType( int errorCode )
   {
      switch( errorCode )
      {
            case 1 :
               return DatabaseException.UNIQUE_CONSTRAINT;

            case 1400 :
               return DatabaseException.NULL_VALUE_CONSTRAINT;

            case 942 :
               return DatabaseException.TABLE_DOES_NOT_EXIST;

            default :
               return null;
      }
   }

   @Override
   protected void checkError(SQLException e) throws IfsException
   {
      // The connection sees the error before any classification happens here.
      getFndConnection().checkFatalError(e);

      // A JDBC timeout is reported as an abort no matter what its error code is.
      if (e instanceof SQLTimeoutException)
         throw new UserAbortException(e, Texts.STMTABORTED);

      int err = exceptionType(e);
      // Each category throws its own exception carrying the text from getMessage. Only
      // ValidationException is built without the SQLException as its cause.
      if (err == APPLICATION_EXCEPTION)
         throw new ApplicationException(e, getMessage(e));
      else if (err == SECURITY_EXCEPTION)
         throw new ifs.fnd.base.SecurityException(e, getMessage(e));
      else if (err == VALIDATION_EXCEPTION)
         throw new ValidationException(getMessage(e));
      else if (err == SYSTEM_EXCEPTION)
         throw new SystemException(e, getMessage(e));
      else if (err == USER_ABORT)
      {
         // On abort, any open result set is closed before throwing. A failure to close is only
         // logged as a warning, so the UserAbortException is still the exception that propagates.
         if (result != null)
            try
            {
               result.close();
            }
            catch(SQLException ignore)
            {
               if (log.warning)
                  log.warning(ignore, "Ignored error when closing result set", new Object[] { ignore.getMessage() });
            }
         throw new UserAbortException(Texts.STMTABORTED);
      }

      // Apparently not a IFS internal generated error code, but it can be a DB error.
      DatabaseException.ErrorType errorType = toDatabaseErrorType(e.getErrorCode());
      // An error that fits no category and has no mapped kind leaves checkError normally.
      if (errorType != null)
      {
         DatabaseException dbException = new DatabaseException(errorType, getMessage(e), null);
         // Carries the dump built by the latest reportSqlError call.
         dbException.setExtraInfo(sqlError);
         throw dbException;
      }
   }

   /**
    * Copies the byte array into the column's Blob, starting at position 1, in chunks of
    * getBufferSize. A SQLException first goes through checkError, so a classified error replaces
    * the generic SystemException; an IOException or an unclassified SQLException becomes the
    * SystemException. The Blob is freed whether or not the copy succeeds, and a failure to free it
    * is only logged.
    */
   @Override
   protected void updateBlob(int colNr, byte[] value) throws IfsException
   {
      InputStream in = new ByteArrayInputStream(value);

      Blob blob = getBlob(colNr);
      // JDBC LOB positions start at 1. Try-with-resources closes the writer before the finally
      // block frees the Blob.
      try (OutputStream out = blob.setBinaryStream(1))
      {
         byte[] buf = new byte[getBufferSize(blob)];
         int len;
         while ((len = in.read(buf)) != -1)
            out.write(buf, 0, len);
         out.flush();
      }
      catch (SQLException | IOException e)
      {
         if (e instanceof SQLException)
            checkError((SQLException) e);
         
         throw new SystemException(e, "STMTUPDBLOB:Could not update BLOB. Message is: &1", e.getMessage());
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
    * Does the same chunked copy as the byte-array overload but reads from the manager's stream.
    * The manager is closed in finally, after the Blob is freed, even when the copy or checkError
    * throws.
    */
   @Override
   public void updateBlob(int colNr, FndInputStreamManager inputMgr) throws IfsException
   {
      Blob blob = getBlob(colNr);
      try (OutputStream out = blob.setBinaryStream(1))
      {
         InputStream in = inputMgr.getInputStream();
         byte[] buf = new byte[getBufferSize(blob)];
         int len;
         while ((len = in.read(buf)) != -1)
            out.write(buf, 0, len);
         out.flush();
      }
      catch (SQLException | IOException e)
      {
         if (e instanceof SQLException)
            checkError((SQLException) e);
         
         throw new SystemException(e, "STMTUPDBLOB:Could not update BLOB. Message is: &1", e.getMessage());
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

         // close actual input stream
         inputMgr.close();
      }
   }

   /**
    * Character version of the Blob update: writes the string through the Clob's writer from
    * position 1, with the same error routing through checkError and the same freeing of the Clob
    * in finally.
    */
   @Override
   protected void updateClob(int colNr, String value) throws IfsException
   {
      Reader in = new StringReader(value);
      Clob clob = getClob(colNr);
      try (Writer w = clob.setCharacterStream(1))
      {
         char[] buf = new char[getBufferSize(clob)];
         int len;
         while ((len = in.read(buf)) != -1)
            w.write(buf, 0, len);
         w.flush();
      }
      catch (SQLException | IOException e)
      {
         if (e instanceof SQLException)
            checkError((SQLException) e);
         
         throw new SystemException(e, "STMTUPDCLOB:Could not update long text. Message is: &1",
                  e.getMessage());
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

   /**
    * Appends EMPTY_BLOB() for any binary attribute and EMPTY_CLOB() only for text attributes
    * marked long; every other attribute appends nothing.
    */
   @Override
   void initializeLocator(FndAttribute attr, FndAutoString sql)
   {
      if (attr instanceof FndBinary)
      {
         sql.append("EMPTY_BLOB()");
      }
      else if (attr instanceof FndText && attr.isLong())
      {
         sql.append("EMPTY_CLOB()");
      }
   }

   /**
    * Does nothing unless the connection is a PL/SQL connection. It opens a second statement on the
    * same connection, marks it recursive, turns off trace spooling on it, and calls
    * Client_SYS.Get_Trace with one in-out long-text parameter set to null. The returned text is
    * tagged and logged when it is not null.
    */
   @Override
   protected final void spoolPlSqlTrace() throws IfsException
   {
      if (getFndConnection().isPlsqlConnection())
         try (FndStatement trcStmt = getFndConnection().createStatement())
         {
            trcStmt.setRecursive();
            String appOwner = FndPlsqlConfig.getApplicationOwner();
            trcStmt.setSpoolPlsqlTrace(false);
            // Adds a trailing dot only when the owner is not empty; for example, owner "OWNER"
            // gives the call OWNER.Client_SYS.Get_Trace.
            appOwner = "".equals(appOwner) ? appOwner : appOwner+".";
            
            FndSqlValue param = new FndSqlValue("TEXT", FndSqlType.LONG_TEXT);
            param.setDirection(FndSqlValue.DIRECTION_INOUT);
            param.setNull();
            trcStmt.defineInOutParameter(param);
            trcStmt.prepareCall(
               "begin " +
               appOwner + "Client_SYS.Get_Trace(?); " +
               "end;");
            trcStmt.execute();
            // Index 1 is the single in-out parameter defined above.
            String trace = trcStmt.getLongText(1);
            if (trace != null)
               log.log(FndPlsqlLogTagger.tagTrace(trace, false));
         }
   }
   
   /**
    * Builds the dump as labelled sections: user, message, SQL text, then one line per bind
    * parameter. Only SYSTEM and UNKNOWN errors are written to the error log; the other categories
    * are stored in sqlError but not logged.
    */
   @Override
   protected final void reportSqlError(SQLException error)
   {
      String dbUser  = FndServerContext.getCurrentServerContext().getConnectionManager().getCurrentDatabaseUser();

      FndAutoString buf = new FndAutoString();
      buf.append("ifs.fnd.sf.storage.FndStatement: SQL exception caught:\n");
      buf.append(" Current database user:\n");
      buf.append("    " + dbUser + "\n");
      buf.append(" Error message:\n");
      buf.append("    " + error.getMessage() + "\n");
      buf.append(" SQL statement:\n");
      buf.append("    " + getSqlText() + "\n");
      buf.append(" Bind parameters:\n");
      for (FndSqlValue val : parameters)
      {
         String name = val.getName();
         Object value = val.getValue();
         // A null bind value prints as "<null>". A value longer than 200 characters keeps its
         // first 200 characters followed by "...", so a 250-character value prints as 203
         // characters.
         String strValue = (value == null) ? "<null>" : value.toString();
         if (strValue.length() > 200)
            strValue = strValue.substring(0, 200) + "...";
         buf.append("    " + name + " = " + strValue + "\n");
      }

      buf.append("\n");

      sqlError = buf.toString();
      
      int errorCode = exceptionType(error);

      // only system and unknown errors are logged
      if ((errorCode == SYSTEM_EXCEPTION) || (errorCode == UNKNOWN_EXCEPTION))
         log.error(sqlError);
   }
}
