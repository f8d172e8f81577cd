package ifs.fnd.sf.storage;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;

public final class FndJdbcUtil
{
   private FndJdbcUtil() {
   }

   /*
    * Checks that the connection is alive.
    * Notes:
    * <ol>
    *   <li>An Oracle connection is checked with OracleConnection.pingDatabase.
    *   <li>If another driver, true is returned.
    * </ol>
    * @param c The connection to check.
    * @return Returns false if the ping fails.
    */
   public static boolean isValid(Connection c)
   {
      if (c instanceof OracleConnection)
      {
         try
         {
            // Only a ping result of 0 counts as alive, and an SQLException counts as dead rather
            // than as an error.
            return ((OracleConnection)c).pingDatabase() == 0;
         }
         catch (SQLException e)
         {
            return false; 
         }
      }
      else
      {
         // Connections from other drivers are not checked.
         return true;
      }
   }
   
}
