/*
 * Stands in for the application server's connection pool wrapper (IronJacamar's
 * WrappedPreparedStatement) that FndOracleStatementForOracle unwraps to bind timestamps: the
 * stand-in's statements are Oracle statements themselves, so getWrappedStatement returns them.
 * Named as FrameworkClass in ifs/fnd/base/FndFramework.properties of the stubs.
 */
package standin.oracle;

import ifs.fnd.sf.j2ee.FndJ2eeFramework;
import ifs.fnd.sf.storage.FndConnection;
import ifs.fnd.sf.storage.FndOracleStatementForOracle;
import ifs.fnd.sf.storage.FndStatement;

import oracle.jdbc.OracleStatement;

public class StandInFramework extends FndJ2eeFramework
{
   @Override
   public FndStatement newStatement(FndConnection connection)
   {
      return new FndOracleStatementForOracle(connection)
      {
         @Override
         protected OracleStatement getWrappedStatement()
         {
            return (OracleStatement) stmt;
         }
      };
   }
}
