package ifs.fnd.record;

import ifs.fnd.base.IfsException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Each getter reads the value at a column index and reports failure as IfsException.
 */
public interface FndSqlData {

   public String getString(int index) throws IfsException;

   public String getText(int index) throws IfsException;

   public String getLongText(int index) throws IfsException;

   public byte[] getBinary(int index) throws IfsException;

   
   /**
    * Writes the binary contents of the result set to the the specified output stream manager (optimized for CLOB/BLOB).
    * @return true if there are bytes written to the stream manager.
    */
   public boolean getBinary(int index, FndOutputStreamManager streamManager) throws IfsException;
   
   public byte[] getLongRaw(int index) throws IfsException;

   public boolean getBoolean(int index) throws IfsException;

   public Timestamp getTimestamp(int index) throws IfsException;

   /**
    * Date here is java.sql.Date, not java.util.Date.
    */
   public Date getDate(int index) throws IfsException;

   public Time getTime(int index) throws IfsException;

   public double getDouble(int index) throws IfsException;

   public long getLong(int index) throws IfsException;

   public BigDecimal getBigDecimal(int index) throws IfsException;

}
