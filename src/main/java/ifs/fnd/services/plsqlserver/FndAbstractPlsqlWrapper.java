package ifs.fnd.services.plsqlserver;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.buffer.Buffer;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.services.plsqlserver.service.PlsqlConverter;
import ifs.fnd.services.plsqlserver.service.PlsqlInvocationBufferTypeMap;
import ifs.fnd.services.plsqlserver.service.PlsqlInvocationProcessor;
import ifs.fnd.services.plsqlserver.service.PlsqlUtil;
import ifs.fnd.sf.FndServerContext;
import ifs.fnd.sf.storage.FndConnection;
import ifs.fnd.sf.storage.FndResultSet;
import ifs.fnd.sf.storage.FndStatement;

import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Runs PL/SQL invocations and selects in the database of the current server context.
 * Subclasses may send the invocations elsewhere and come back here for the default.
 */
public abstract class FndAbstractPlsqlWrapper
{
   /**
    * Runs the commands of the invocation. See PlsqlInvocationProcessor.invoke.
    */
   public PlsqlInvocation invoke(PlsqlInvocation plsqlInvocation) throws IfsException
   {
      return new PlsqlInvocationProcessor(this).invoke(plsqlInvocation);
   }

   /**
    * Runs the commands of the invocation, which must all be SELECT statements.
    */
   public PlsqlInvocation invokeSelect(PlsqlInvocation plsqlInvocation) throws IfsException
   {
      return new PlsqlInvocationProcessor(this).invokeSelect(plsqlInvocation);
   }

   /**
    * Runs the one command of the invocation.
    */
   public PlsqlInvocation invokeQuery(PlsqlInvocation plsqlInvocation) throws IfsException
   {
      return new PlsqlInvocationProcessor(this).invokeQuery(plsqlInvocation);
   }

   /**
    * Runs a SELECT on a PL/SQL connection of the current user and adds one record per row to the
    * result. Each attribute of the record is the column of that name, typed from the JDBC meta-data.
    * @param sql the SELECT, with "?" for the bind values
    * @param bindValues the bind values, one attribute per "?" in order, or null for none
    * @param result receives the rows
    * @param maxRows the maximum number of rows added, 0 for all
    * @param skipRows the number of rows skipped first
    */
   public void executePLSQLSelect(String sql, FndAbstractRecord bindValues, FndAbstractArray result, long maxRows, long skipRows) throws IfsException
   {
      Logger log = LogMgr.getDatabaseLogger();
      if (log.debug)
         log.debug("executePLSQLSelect: &1 (max rows &2, skip rows &3)", sql, maxRows, skipRows);

      FndConnection c = FndServerContext.getCurrentServerContext().getConnectionManager().getPlsqlConnection();
      try
      {
         FndStatement stmt = c.createStatement();
         try
         {
            stmt.prepare(sql);
            if (bindValues != null)
            {
               for (int i = 0; i < bindValues.getAttributeCount(); i++)
                  stmt.defineInParameter(bindValues.getAttribute(i));
            }
            if (maxRows > 0)
               stmt.setMaxRows((int)(skipRows + maxRows));
            stmt.executeQuery();

            PlsqlConverter converter = new PlsqlConverter(new PlsqlInvocationBufferTypeMap());
            PlsqlInvocationProcessor.BufferConverter records = new PlsqlInvocationProcessor.BufferConverter();
            FndResultSet rs = stmt.getFndResult();
            ResultSetMetaData meta = rs.getMetaData();
            long rowNr = 0;
            while (rs.next())
            {
               if (++rowNr <= skipRows)
                  continue;
               if (maxRows > 0 && rowNr > skipRows + maxRows)
                  break;
               Buffer row = PlsqlUtil.createNewBuffer();
               for (int col = 1; col <= meta.getColumnCount(); col++)
                  row.addItem(converter.columnToItem(stmt, meta, col, null));
               FndAttributeInternals.internalAdd(result, records.convertBufferToFndRecord(row));
            }
         }
         finally
         {
            stmt.close();
         }
      }
      catch (SQLException | IOException e)
      {
         throw new SystemException(e, "PLSQLSELECT:Failed reading the result of &1: &2", sql, e.getMessage());
      }
      finally
      {
         c.close();
      }
   }
}
