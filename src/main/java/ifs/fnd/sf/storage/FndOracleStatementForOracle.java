/*
 * Binds timestamps as Oracle DATE values by unwrapping the application server's prepared statement
 * to the Oracle driver statement. The driver statement is looked up on first use and cached for
 * later binds.
 */
package ifs.fnd.sf.storage;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;

import java.sql.SQLException;
import java.sql.Timestamp;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleStatement;
import oracle.sql.DATE;

import org.jboss.jca.adapters.jdbc.WrappedPreparedStatement;

/**
 * Oracle specific database statement
 */
public class FndOracleStatementForOracle extends FndOracleStatement 
{
	/**
	 * Set on the first lookup and never reset afterwards.
	 */
	private OracleStatement oracleStmt; // cached the wrapped statement.

	public FndOracleStatementForOracle(FndConnection fndConnection)
	{
		super(fndConnection);
	}

	private OraclePreparedStatement oraclePreparedStatement() throws SQLException
	{
		checkWrappedStatement();
		return (OraclePreparedStatement) oracleStmt;
	}
	
	private boolean checkWrappedStatement() throws SQLException
	{
		if (oracleStmt == null)
		{
			oracleStmt = getWrappedStatement();
		}
		
		// True only when stmt is itself the driver statement; oraclePreparedStatement ignores this
		// result.
		return (oracleStmt == this.stmt);
	}
	
	protected OracleStatement getWrappedStatement() throws SQLException
	{
   	// The cast requires stmt to be a JBoss WrappedPreparedStatement, or it fails with a
   	// ClassCastException.
   	WrappedPreparedStatement wrapper = (WrappedPreparedStatement)this.stmt;
   	return (OracleStatement) wrapper.getUnderlyingStatement();		
	}
	
	@Override
	protected void setTimestamp(int colNr, Timestamp value) throws IfsException
	{
		try
		{
			// Oracle DATE stores whole seconds, so any fractional seconds in value are lost.
			oraclePreparedStatement().setDATE(colNr, new DATE(value));
		}
		catch (SQLException e)
		{
			checkError(e);
			// checkError runs first, and the driver message is trimmed before it is wrapped.
			throw new SystemException(e, "ORASETDATE:Failed to define bind variable of type DATE. Error is (&1).",e.getMessage().trim());
		}
	}
}
