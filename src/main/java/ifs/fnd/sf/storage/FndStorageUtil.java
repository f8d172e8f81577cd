/*
 * Static helpers that read single values from the database: the database clock, and the web_user
 * column of FND_USER for a given identity.
 */
package ifs.fnd.sf.storage;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndArray;
import ifs.fnd.record.FndSqlValue;
import ifs.fnd.record.FndTimestamp;
import ifs.fnd.sf.FndServerContext;

import java.sql.SQLException;
import java.util.Date;

public final class FndStorageUtil
{
   private FndStorageUtil()
   {
      // should not be instantiated
   }

   /**
    * Runs "select sysdate from dual" through FndPlsqlAccess and reads the first attribute of the
    * first returned record as a timestamp.
    */
   public static Date getDatabaseTime() throws IfsException
   {
      FndPlsqlAccess access = new FndPlsqlAccess();
      FndArray result = new FndArray();
      access.executePLSQLSelect("select sysdate from dual", null, result, 1L, 0L);
      FndTimestamp attr = (FndTimestamp) result.get(0).getAttribute(0);
      return attr.getValue();
   }

   /**
    * @param identity the FND user identity
    * @return the value in the web_user column of the FND_USER table for the given identity.
    */
   public static String getApplicationUser(String identity) throws IfsException
   {
      // The bind value is upper-cased inside the SQL and at most one row is fetched. When no row
      // matches, a SystemException with NOFNDUSERID is thrown. The nested finally blocks close the
      // connection even if closing the statement throws.
      FndStatement stmt = null;
      FndConnection c = null;

      try
      {
         DbAccess dbAccess = new DbAccess();
         FndConnectionManager mgr = FndServerContext.getCurrentServerContext().getConnectionManager();

         // get a FndConnection
         mgr.getSystemConnection(dbAccess, null);
         c = dbAccess.getConnection();
         
         stmt = c.createStatement();

         stmt.prepare("select web_user from fnd_user where identity = upper(?)");
         stmt.defineInParameter(new FndSqlValue("IDENTITY", identity));
         stmt.setMaxRows(1);
         stmt.executeQuery();
         FndResultSet rs = stmt.getFndResult();
         if (rs.next())
         {
            String dirId = stmt.getText(1);
            Logger log = LogMgr.getDatabaseLogger();
            if (log.debug)
               log.debug("Fetched directory ID [&1] for FND user identity [&2]", dirId, identity);
            
            return dirId;
         }
         else
            throw new SystemException(Texts.NOFNDUSERID, identity);
      }
      catch (SQLException e)
      {
         throw new SystemException(e, Texts.GETDIRECTORYID, e.getMessage());
      }
      finally
      {
         try
         {
            if (stmt != null)
               stmt.close();
         }
         finally
         {
            if (c != null)
               c.close();
         }
      }
   }

   // helper class for retrieving a database connection based on FndSystemConnectionAccess
   static final class DbAccess implements FndSystemConnectionAccess
   {
      private FndConnection connection;

      private DbAccess()
      {
      }

      FndConnection getConnection()
      {
         return connection;
      }

      @Override
      public void setSystemConnection(FndConnection connection, Object param) throws IfsException
      {
         this.connection = connection;
      }
   }
}
