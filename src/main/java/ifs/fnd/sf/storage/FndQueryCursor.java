package ifs.fnd.sf.storage;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndBaseEntityView;

import java.sql.SQLException;

/**
 * FndQueryCursor enables retrieval of data on a record by record basis from any type of query
 * run against the database. 
 * The query can be a statement directly associated with a FnBaseEntity view or 
 * a stored procedure returning one or more ref cursors.
 */
public class FndQueryCursor 
{
	private final FndResultSet               resultSet;
	private final FndConnection              connection;
	private final FndSqlStorage.SelectStatementContext stmtCtx;   
	private final FndSqlStorage              storage;
	private final FndBaseEntityView          condition; 

	/**
	 * Constructor
	 * @param resultSet Actual result set on which the cursor will be based.
	 * @param connection Database connection used by this cursor.
	 * @param storage Storage object used for reading cursor data.
	 * @param stmtCtx Statement related to the resultSet.
	 * @param condition Condition object passed to the fetchCurrent method.
	 */
	protected FndQueryCursor(final FndResultSet resultSet, final FndConnection connection, final FndSqlStorage storage, final FndSqlStorage.SelectStatementContext stmtCtx, FndBaseEntityView condition) throws SystemException 
	{
		this.resultSet   = resultSet;
		this.stmtCtx     = stmtCtx;
		this.storage     = storage;
		this.connection = connection;
		this.condition = condition;
	}

	/**
	 * Returns null once the rows run out, and the cursor is then already closed. A further close()
	 * calls storage.afterCall() again.
	 */
	protected FndBaseEntityView nextRecord() throws IfsException
	{
		Logger log = storage.getLogger();
		try
		{
			if (resultSet.next()) 
			{                                            
				// The condition given to the constructor is passed on with every fetched row.
				FndBaseEntityView view = (FndBaseEntityView)storage.fetchCurrent(resultSet, connection, stmtCtx, condition); 
				if (log.debug) log.debug("Row fetched");
				return view;         
			}    
			else 
			{   
				if (log.debug) log.debug("No more rows");
				// Close the cursor to free database resources
				close();
				return null;   
			}
		}      
		catch (SQLException e) 
		{  
			// A failure while moving to the next row does not close the cursor; the caller must
			// still call close().
			throw new SystemException(e,"REFCURSORNEXT:Unable to move cursor to next record. Error is: &1",e.getMessage().trim());
		}
	}

	/**
	 * Closes the cursor retrieval data and releases all associated resources.
	 * @exception SystemException Thrown if cursor could not be closed.
	 */
	public void close() throws SystemException 
	{
		Logger log = storage.getLogger();
		if (log.debug) log.debug("Closing cursor &1",this.toString());
		try
		{
			// Close the statement to make sure that all resources are released 
			stmtCtx.getStatement().close();            
		}
		finally
		{
			// The storage call is ended even when closing the statement throws.
			storage.afterCall();
		}
	} 

	/**
	 * INTERNAL - Returns true if the most recently read column was set to the NULL value.
	 * @return If the most recently read column was set to the NULL value.
	 * @throws IfsException Thrown if underlying call to a SQL object fails.
	 */
	public boolean resultWasNull() throws IfsException 
	{
		// Refers to the column most recently read through this statement.
		return stmtCtx.stmt.resultWasNull();
	}    
}
