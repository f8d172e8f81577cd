package ifs.fnd.services.plsqlserver.service;

import ifs.fnd.base.SystemException;
import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.Item;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndSqlType;
import ifs.fnd.record.FndSqlValue;
import ifs.fnd.sf.storage.FndConnection;
import ifs.fnd.sf.storage.FndRefCursor;
import ifs.fnd.sf.storage.FndResultSet;
import ifs.fnd.sf.storage.FndStatement;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs command instances on one database connection: queries, calls of PL/SQL blocks and
 * procedures, and SELECTs opened as ref cursors. Values are converted between items and binds by
 * PlsqlConverter, with the item types of the given type map.
 */
public class PlsqlProcessor
{
   private final FndConnection connection;
   private final BufferTypeMap typemap;
   private final PlsqlConverter converter;

   /**
    * @param connection the connection the statements run on; the processor does not close it
    * @param typemap the item types of the buffers
    */
   public PlsqlProcessor(FndConnection connection, BufferTypeMap typemap)
   {
      this.connection = connection;
      this.typemap = typemap;
      this.converter = new PlsqlConverter(typemap);
   }

   /**
    * Runs a SELECT and keeps its rows in the instance. SKIP_ROWS rows are skipped and at most
    * MAX_ROWS rows (if above 0) are kept; the result is partial if there are more. With COUNT_ROWS
    * all rows are read and counted.
    */
   public void query(RecordCommandInstance cmd) throws Exception
   {
      Logger log = LogMgr.getDatabaseLogger();
      int maxRows = cmd.getMaxRows();
      int skipRows = cmd.getSkipRows();
      boolean countRows = cmd.countRows();

      FndStatement stmt = connection.createStatement();
      try
      {
         stmt.prepare(cmd.getJdbcText());
         defineParameters(stmt, cmd, true, null);
         // One row more than is returned tells whether the result is partial.
         if (!countRows && maxRows > 0)
            stmt.setMaxRows(skipRows + maxRows + 1);
         stmt.executeQuery();

         FndResultSet rs = stmt.getFndResult();
         ResultSetMetaData meta = rs.getMetaData();
         int columnCount = meta.getColumnCount();
         FndSqlType[] columnTypes = new FndSqlType[columnCount + 1];
         for (int col = 1; col <= columnCount; col++)
         {
            String type = cmd.getColumnType(meta.getColumnName(col));
            if (type != null)
               columnTypes[col] = typemap.itemTypeToFndSqlType(type);
         }

         Buffer rows = PlsqlUtil.createNewBuffer();
         int total = 0;
         int returned = 0;
         boolean partial = false;
         while (rs.next())
         {
            total++;
            if (total <= skipRows)
               continue;
            if (maxRows > 0 && returned >= maxRows)
            {
               partial = true;
               if (!countRows)
                  break;
               continue;
            }
            Buffer row = PlsqlUtil.createNewBuffer();
            for (int col = 1; col <= columnCount; col++)
               row.addItem(converter.columnToItem(stmt, meta, col, columnTypes[col]));
            rows.addItem("DATA", row);
            returned++;
         }
         if (log.debug)
            log.debug("Query returned &1 row(s) of &2 read, partial=&3", returned, total, partial);
         cmd.setQueryResult(rows, partial, countRows ? total : -1);
      }
      catch (SQLException e)
      {
         throw new SystemException(e, "PLSQLQUERY:Failed reading the result of the query: &1", e.getMessage());
      }
      finally
      {
         stmt.close();
      }
   }

   /**
    * Runs a PL/SQL block or procedure call, and writes the OUT and IN_OUT values into the bind
    * variables. With returnRefCursor, the statement must be a SELECT, which is opened as a ref
    * cursor and returned; the cursor closes its statement and the connection.
    * @return the cursor, or null if returnRefCursor is false
    */
   public FndRefCursor call(CommandInstance cmd, boolean returnRefCursor) throws Exception
   {
      FndStatement stmt = connection.createStatement();
      boolean keepStatement = false;
      try
      {
         if (returnRefCursor)
         {
            if (!cmd.isSelect())
               throw new SystemException(Texts.INVOKECURSORSTMT, cmd.getStatement());

            FndRefCursor cursor;
            if (stmt.defineRefCursorVariable())
            {
               stmt.defineOutParameter("CURSOR", FndSqlType.REF_CURSOR);
               defineParameters(stmt, cmd, true, null);
               stmt.prepareCall("BEGIN OPEN ? FOR " + cmd.getJdbcText() + "; END;");
               stmt.execute();
               if (stmt.closeRefCursorStatement())
                  cursor = stmt.getRefCursor();
               else
               {
                  cursor = new FndRefCursor(stmt.getFndCursor(1), connection, stmt);
                  keepStatement = true;
               }
            }
            else
            {
               stmt.prepare(cmd.getJdbcText());
               defineParameters(stmt, cmd, true, null);
               stmt.executeQuery();
               cursor = new FndRefCursor(stmt.getFndResult(), connection, stmt);
               keepStatement = true;
            }
            return cursor;
         }

         List<Item> items = new ArrayList<>();
         List<FndSqlValue> values = defineParameters(stmt, cmd, false, items);
         stmt.prepareCall(cmd.getJdbcText());
         stmt.execute();
         for (int i = 0; i < values.size(); i++)
            converter.parameterToItem(stmt, i + 1, values.get(i), items.get(i));
         return null;
      }
      finally
      {
         if (!keepStatement)
            stmt.close();
      }
   }

   /**
    * Defines one parameter per bind variable of the statement, in order.
    * @param items receives the item of each parameter, if not null
    * @return the parameters
    */
   private List<FndSqlValue> defineParameters(FndStatement stmt, CommandInstance cmd, boolean query, List<Item> items) throws SystemException
   {
      List<FndSqlValue> values = new ArrayList<>();
      List<String> names = cmd.getBindNames();
      for (int i = 0; i < names.size(); i++)
      {
         Item item = cmd.getBindVariable(names.get(i));
         if (item.getBuffer() != null)
            throw new SystemException(Texts.BINDBYNAME, item.getType());
         FndSqlValue value = converter.itemToFndSqlValue(i + 1, item, query, !query);
         stmt.defineParameter(value);
         values.add(value);
         if (items != null)
            items.add(item);
      }
      return values;
   }
}
