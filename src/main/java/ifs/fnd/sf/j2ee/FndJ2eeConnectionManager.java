/*
 * Wraps JDBC connections from a DataSource chosen on each call: the one set on the current J2EE
 * context, otherwise the current bean's, otherwise the FNDBAS default when no bean is executing.
 */
package ifs.fnd.sf.j2ee;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.sf.storage.FndAbstractConnectionManager;
import ifs.fnd.sf.storage.FndConnection;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
   Gets database connections from the DataSource.
*/
public class FndJ2eeConnectionManager extends FndAbstractConnectionManager
{
   @Override
   protected FndConnection getConnection( String username, String password )
               throws IfsException
   {
      FndJ2eeContext ctx = FndJ2eeContext.getCurrentJ2eeContext();
      FndAbstractBean bean = ctx.findCurrentBean();
      try
      {
         DataSource ds = ctx.getDataSource();
         if( ds == null )
            ds = bean == null ? FndDataSource.FNDBAS.getDataSource() : bean.getDataSource();
         // A null username uses the DataSource's default credentials and ignores password. A
         // SQLException becomes a SystemException with the GETDBCONN text.
         Connection c = username == null ? ds.getConnection() : ds.getConnection(username, password);
         return new FndConnection(c);
      }
      catch( SQLException e )
      {
         throw new SystemException(e, Texts.GETDBCONN, e.getMessage());
      }
   }
}
