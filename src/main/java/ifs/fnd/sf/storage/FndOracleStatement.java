/*
 * Oracle-specific overrides for the standard statement. They write byte arrays, input streams and
 * strings into BLOB and CLOB columns by copying them in buffered chunks into the LOB's stream from
 * position 1. They also map TIMESTAMP to the JDBC DATE code and REF_CURSOR to the Oracle cursor
 * code. Each LOB write fetches the LOB, copies, flushes and frees it in a finally block. A SQL
 * error goes through checkError before it is wrapped in a SystemException.
 */
package ifs.fnd.sf.storage;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndInputStreamManager;
import ifs.fnd.record.FndSqlType;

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
import java.sql.Types;

import oracle.jdbc.OracleTypes;

public abstract class FndOracleStatement extends FndStandardStatement 
{
	protected FndOracleStatement(final FndConnection fndConnection)
	{
		super(fndConnection);
	}

	@Override   
	protected void updateBlob(int colNr, byte[] value) throws IfsException
	{
		// Wrapping the array in a stream lets the same chunked loop serve both overloads. For
		// example, with a 4,096-byte buffer, a 10,000-byte value is written as 4,096, 4,096 and
		// 1,808 bytes.
		InputStream in = new ByteArrayInputStream(value);
		// Fetched before the try, so a failure here propagates unwrapped and leaves no blob to
		// free.
		Blob blob = getBlob(colNr);
		// JDBC numbers LOB positions from 1, so writing starts at the first byte. The output
		// stream closes before the finally block frees the blob.
		try (OutputStream out = blob.setBinaryStream(1))
		{
			byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
			int len;
			while ((len = in.read(buf)) != -1)
				out.write(buf,0,len);
			out.flush();
		}
		catch (SQLException | IOException e)
		{
			// Only SQL errors pass through checkError; IOExceptions are wrapped directly.
			if (e instanceof SQLException)
				checkError((SQLException)e);
			throw new SystemException(e, "STMTUPDBLOB:Could not update BLOB. Message is: &1",e.getMessage());
		}
		finally
		{
			// A failed free is only logged, so it never hides the exception from the copy.
			try { blob.free(); } catch (SQLException e) { log.error(e,"Failed freeing blob"); }
		}   	
	}

	@Override   
	public void updateBlob(int colNr, FndInputStreamManager inputMgr) throws IfsException
	{
		Blob blob = getBlob(colNr);
		try (InputStream in = inputMgr.getInputStream(); OutputStream out = blob.setBinaryStream(1))
		{
			byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
			int len;
			while ((len = in.read(buf)) != -1)
				out.write(buf,0,len);
			out.flush();
			// The manager is closed only after a complete copy. On failure, the try statement
			// closes just the stream.
			inputMgr.close();
		}
		catch (SQLException | IOException e)
		{
			if (e instanceof SQLException)
				checkError((SQLException)e);
			throw new SystemException(e, "STMTUPDBLOB:Could not update BLOB. Message is: &1",e.getMessage());
		}
		finally
		{
			try { blob.free(); } catch (SQLException e) { log.error(e,"Failed freeing blob"); }
		}   	
	}

	@Override   
	protected void updateClob(int colNr, String value) throws IfsException
	{
		Reader in = new StringReader(value);   
		Clob clob = getClob(colNr);
		try (Writer w = clob.setCharacterStream(1))
		{
			// The buffer size comes from the CLOB itself rather than DEFAULT_BUFFER_SIZE.
			char[] buf = new char[getBufferSize(clob)];
			int len;
			while ((len = in.read(buf)) != -1)
				w.write(buf,0,len);
			w.flush();
		}
		catch (SQLException | IOException e)
		{
			if (e instanceof SQLException)
				checkError((SQLException)e);
			throw new SystemException(e, "STMTUPDCLOB:Could not update long text. Message is: &1",e.getMessage());
		}
		finally
		{
			try { clob.free(); } catch (SQLException e) { log.error(e,"Failed freeing clob"); }
		}   	
	}

	@Override
	protected int toJavaSqlType(final FndSqlType type) throws SystemException
	{
		// Timestamps are bound as Oracle DATE
		if (type == FndSqlType.TIMESTAMP)
			return Types.DATE;
		else if (type == FndSqlType.REF_CURSOR)
			return OracleTypes.CURSOR;
		else
			return super.toJavaSqlType(type);
	}
}
