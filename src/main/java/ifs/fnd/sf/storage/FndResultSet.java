/*
 * Wraps a JDBC result set so that row fetches, LOB retrieval and row updates are timed on an
 * optional counter, while the other getters delegate directly without timing. The timed calls are
 * each bracketed by a start and a stop of the counter, and closing finishes the counter before
 * closing the underlying result set. A null counter turns all timing into no-ops.
 */
package ifs.fnd.sf.storage;

import ifs.fnd.log.TimingsLogger;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public final class FndResultSet implements AutoCloseable
{
    /**
     * These constants carry the same values as the JDBC ResultSet constants of the same names.
     */
    public static final int TYPE_FORWARD_ONLY = ResultSet.TYPE_FORWARD_ONLY;
    public static final int CONCUR_READ_ONLY = ResultSet.CONCUR_READ_ONLY;
    public static final int CONCUR_UPDATABLE = ResultSet.CONCUR_UPDATABLE;

    private final ResultSet resultSet;
    /**
     * May be null; every helper below checks for null before touching it.
     */
    private final TimingsLogger.Counter counter;

    public FndResultSet(ResultSet resultSet, TimingsLogger.Counter counter)
    {
        this.resultSet = resultSet;
        this.counter = counter;
    }

    /**
     * Package-private access to the wrapped result set; calls made on it directly bypass the
     * counter.
     */
    ResultSet getResultSet()
    {
        return resultSet;
    }

    /**
     * Always paired with stopCounter in a finally block, so each start is matched by a stop.
     */
    private void startCounter()
    {
        if (counter != null)
            counter.start();
    }

    private void stopCounter()
    {
        if (counter != null)
            counter.stop();
    }

    /**
     * Called by close; the counter's finish is separate from the per-call stop.
     */
    public void finishCounter()
    {
        if (counter != null)
            counter.finish();
    }

    public String getString(int columnIndex) throws SQLException
    {
        return resultSet.getString(columnIndex);
    }

    public boolean getBoolean(int columnIndex) throws SQLException
    {
        return resultSet.getBoolean(columnIndex);
    }

    public int getInt(int columnIndex) throws SQLException
    {
        return resultSet.getInt(columnIndex);
    }

    public long getLong(int columnIndex) throws SQLException
    {
        return resultSet.getLong(columnIndex);
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException
    {
        return resultSet.getBigDecimal(columnIndex);
    }

    public double getDouble(int columnIndex) throws SQLException
    {
        return resultSet.getDouble(columnIndex);
    }

    public Date getDate(int columnIndex) throws SQLException
    {
        return resultSet.getDate(columnIndex);
    }

    public Time getTime(int columnIndex) throws SQLException
    {
        return resultSet.getTime(columnIndex);
    }

    // The calendar argument is not passed on to the underlying result set.
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
    {
        return resultSet.getTimestamp(columnIndex);
    }

    public byte[] getBytes(int columnIndex) throws SQLException
    {
        return resultSet.getBytes(columnIndex);
    }

    public Clob getClob(int columnIndex) throws SQLException
    {
        startCounter();

        try
        {
            return resultSet.getClob(columnIndex);
        }
        finally
        {
            // Running in finally means the counter is stopped even when getClob throws an
            // SQLException.
            stopCounter();
        }
    }

    public Blob getBlob(int columnIndex) throws SQLException
    {
        startCounter();

        try
        {
            return resultSet.getBlob(columnIndex);
        }
        finally
        {
            stopCounter();
        }
    }

    public ResultSetMetaData getMetaData() throws SQLException
    {
        return resultSet.getMetaData();
    }

    public SQLWarning getWarnings() throws SQLException
    {
        return resultSet.getWarnings();
    }

    public boolean next() throws SQLException
    {
        startCounter();

        try
        {
            // Fetching the next row is timed along with LOB access and updates, unlike the plain
            // column getters.
            return resultSet.next();
        }
        finally
        {
            stopCounter();
        }
    }

    /**
     * Reports on the most recent getter call, so it must follow the read it is meant to check.
     */
    public boolean wasNull() throws SQLException
    {
        return resultSet.wasNull();
    }

    public void updateRow() throws SQLException
    {
        startCounter();

        try
        {
            resultSet.updateRow();
        }
        finally
        {
            stopCounter();
        }
    }

    @Override
    public void close() throws SQLException
    {
        // Finishing before closing means the counter is finished even if closing the result set
        // throws.
        finishCounter();
        resultSet.close();
    }
}
