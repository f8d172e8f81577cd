/*
 * Stands in for the container's part of a request in tests that run without the container
 * (standin.container.AppServer): a current FndJ2eeContext that takes its connections from the
 * Oracle stand-in and runs storage operations as a standard entity (FndSqlStorage directly).
 */
package standin.oracle;

import ifs.fnd.base.FndContext;
import ifs.fnd.sf.j2ee.FndJ2eeContext;

import java.sql.SQLException;

public final class StandInContext
{
   private StandInContext()
   {
   }

   /**
    * Binds a new context for the application user (a directory id) to the current thread.
    */
   public static FndJ2eeContext open(String user) throws SQLException
   {
      System.setProperty("fnd.applicationOwner", OracleStandIn.OWNER);
      FndContext.clearCurrentContext();
      FndJ2eeContext ctx = (FndJ2eeContext) FndContext.getCurrentContext();
      ctx.setDataSource(OracleStandIn.get());
      ctx.setInsideFndEntityBean(true);
      ctx.setApplicationUser(user);
      return ctx;
   }
}
