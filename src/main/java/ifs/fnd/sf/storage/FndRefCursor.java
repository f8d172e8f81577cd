package ifs.fnd.sf.storage;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.Item;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndOutputStreamManager;
import ifs.fnd.record.FndRecord;
import ifs.fnd.services.plsqlserver.service.PlsqlConverter;
import ifs.fnd.services.plsqlserver.service.PlsqlInvocationBufferTypeMap;
import ifs.fnd.services.plsqlserver.service.PlsqlInvocationProcessor;
import ifs.fnd.services.plsqlserver.service.PlsqlUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Owns a statement created on the given connection. Closing the cursor closes the optional main
 * statement and that statement's connection.
 */
public class FndRefCursor implements AutoCloseable
{
	private FndResultSet resultSet;
	private FndStatement stmt;
	private FndStatement mainStmt;
	private PlsqlConverter plsqlConverter;
	private PlsqlInvocationProcessor.BufferConverter bufferConverter;
	
	/**
	 * Creates a cursor on a result set using a statement created on the given connection.
	 * @param resultSet Result set with the rows to be fetched
	 * @param connection Connection to be used for all operations on this cursor.
	 */
	public FndRefCursor(final FndResultSet resultSet, final FndConnection connection) throws SystemException
	{
		this.resultSet      = resultSet;
		// Each cursor gets its own statement bound to resultSet, so the typed getters read the
		// current row through it.
		this.stmt           = connection.createStatement();   
		stmt.setCursorResultSet(resultSet); 
	}
	
	/**
	 * Creates a cursor on a JDBC result set using a statement created on the given connection.
	 * @param resultSet Result set with the rows to be fetched
	 * @param connection Connection to be used for all operations on this cursor.
	 */
	public FndRefCursor(final ResultSet resultSet, final FndConnection connection) throws SystemException
	{
		this(new FndResultSet(resultSet, null), connection); 
	}
	
	/**
	 * Creates a cursor whose main statement is closed when the cursor is closed.
	 * @param resultSet Result set with the rows to be fetched
	 * @param connection Connection to be used for all operations on this cursor
	 * @param mainStmt Main statement to close when closing cursor
	 */
	public FndRefCursor(final FndResultSet resultSet, final FndConnection connection, FndStatement mainStmt) throws SystemException
	{
		this(resultSet,connection);
		// Set after the delegated constructor has run. If creating the statement fails, this
		// cursor never closes mainStmt.
		this.mainStmt = mainStmt;         
	}   
		
	/**
	 * Creates a cursor on a JDBC result set whose main statement is closed when the cursor is closed.
	 * @param resultSet Result set with the rows to be fetched
	 * @param connection Connection to be used for all operations on this cursor
	 * @param mainStmt Main statement to close when closing cursor
	 */
	public FndRefCursor(final ResultSet resultSet, final FndConnection connection, FndStatement mainStmt) throws SystemException
	{
		this(new FndResultSet(resultSet, null),connection,mainStmt);         
	}     

	/**
	 * Moves to the next row in the result set (resulting from a
	 * stored procedures which returned a ref cursor).
	 * @return If a row has been fetched.
	 * @throws SystemException if operation failed
	 */
	public boolean nextRow() throws SystemException 
	{
		try
		{
			// When no row is left the cursor closes itself. Getters must not be used after
			// nextRow() returned false, and a later close() closes again.
			boolean valid = resultSet.next();  
			if (!valid) {
			  // The cursor will be closed which will close associated statement      
			  close();
			}
			return valid;      
	   }      
		catch (SQLException e) 
		{  
			// On this error the cursor is not closed; the caller must close it.
			throw new SystemException(e,"REFCURSORNEXT:Unable to move cursor to next record. Error is: &1",e.getMessage().trim());
		}
	}

	@Override
	public void close() throws SystemException {
	   try {
          // mainStmt is only set by the constructors that take one.
          if (mainStmt != null) {
             mainStmt.close();
          }   		  
	   } finally {
         // Runs in finally, so the connection is closed even when closing the main statement
         // throws.
         stmt.getFndConnection().close();       
	   }   
	}

/**
 * Sets the value of an attribute from the column with the given number in the current row.
 * The attribute is set to null if the column value was NULL.
 *
 * @param attr Attribute handle
 * @param colNr Column number
 * @throws IfsException thrown on value conversion errors.
 */
   public void getValue(final FndAttribute attr, int colNr) throws IfsException 
   {      
		// The value must be read first: JDBC reports NULL only for the column read most recently.
		FndAttributeInternals.setSqlValue(attr,stmt,colNr);
		if (stmt.resultWasNull()) 
			attr.setNull();
	}

	/**
	 * Row based attribute data methods used to support cursors opened from stored procedures.
	 * @param colNr Column number in row.
	 * @return Data value.
	 * @throws IfsException thrown on value conversion errors.
	 */
	
	public String getString(final int colNr) throws IfsException 
	{
		// All typed getters read the current row through stmt. Call them only after nextRow()
		// returned true.
		return stmt.getString(colNr); 
	}

	public String getText(final int colNr) throws IfsException 
	{
		return stmt.getText(colNr); 
	}
	
	public String getLongText(final int colNr) throws IfsException 
	{
		return stmt.getLongText(colNr); 
	}

	public byte[] getBinary(final int colNr) throws IfsException 
	{
		return stmt.getBinary(colNr); 
	}
	
	public boolean getBinary(final int colNr, final FndOutputStreamManager outputMgr) throws IfsException 
	{
		return stmt.getBinary(colNr, outputMgr); 
	}
   
	public byte[] getLongRaw(final int colNr) throws IfsException 
	{
		return stmt.getLongRaw(colNr); 
	}	

	public boolean getBoolean(final int colNr) throws IfsException 
	{
		return stmt.getBoolean(colNr); 
	}

	public Timestamp getTimestamp(final int colNr) throws IfsException 
	{
		return stmt.getTimestamp(colNr); 
	}

	public Date getDate(final int colNr) throws IfsException 
	{
		return stmt.getDate(colNr); 
	}

	public Time getTime(final int colNr) throws IfsException 
	{
		return stmt.getTime(colNr); 
	}

	public double getDouble(final int colNr) throws IfsException 
	{
		return stmt.getDouble(colNr); 
	}
	
	public long getLong(final int colNr) throws IfsException 
	{
		return stmt.getLong(colNr); 
	}

	public BigDecimal getBigDecimal(final int colNr) throws IfsException 
	{
		return stmt.getBigDecimal(colNr); 
	}

	/**
	 * INTERNAL - Returns true if the most recently read column was set to the NULL value.
	 * @return If the most recently read column was set to the NULL value.
	 * @throws IfsException thrown on value conversion errors.
	 */
	public boolean resultWasNull() throws IfsException 
	{
		return stmt.resultWasNull();
	}
		
	/**
	 * INTERNAL - Gets the current record from a REF cursor.
	 * @throws IfsException thrown if any value conversion error   
	 * @return Current record converted to FndRecord.
	 */
	public FndRecord getRecord() throws IfsException 
	{
		// The converters are created on the first call and reused for later rows.
		if (plsqlConverter == null)
		{
			plsqlConverter = new PlsqlConverter(new PlsqlInvocationBufferTypeMap());
			bufferConverter = new PlsqlInvocationProcessor.BufferConverter();
		}
		
		// A new buffer is built for each row, with one item per column in column order.
		Buffer row = PlsqlUtil.createNewBuffer();
		try {
			ResultSetMetaData metadata = resultSet.getMetaData();
			int columnCount = metadata.getColumnCount();
			// JDBC column numbers start at 1, hence i+1. With 3 columns, columns 1, 2 and 3 are
			// read.
			for (int i=0;i<columnCount;i++)
			{
				Item item = plsqlConverter.columnToItem(stmt,metadata,i+1,null);
				row.addItem(item);
			}
		} catch (SQLException | IOException e) {
			throw new SystemException(e,"REFCURSOR_GETREC:Failed to get row from REF cursor: &1",e.getMessage());
		}
		// Runs outside the try, so conversion errors come through as they are thrown and are not
		// wrapped as REFCURSOR_GETREC.
		return bufferConverter.convertBufferToFndRecord(row);
	}	
}
