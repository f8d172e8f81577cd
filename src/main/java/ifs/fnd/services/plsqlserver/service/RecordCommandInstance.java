package ifs.fnd.services.plsqlserver.service;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.BufferFormatException;
import ifs.fnd.buffer.ExtendedBufferFormatter;
import ifs.fnd.buffer.Item;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndText;
import ifs.fnd.services.plsqlserver.AttributeString;
import ifs.fnd.services.plsqlserver.Command;
import ifs.fnd.services.plsqlserver.PropagatedVariable;
import ifs.fnd.services.plsqlserver.PropagatedVariableArray;
import ifs.fnd.services.plsqlserver.VariableTypeEnumeration;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * One Command of a PlsqlInvocation being run.
 * <p>
 * The bind variables come from the command's BIND_VARIABLES, a buffer in the format of
 * ExtendedBufferFormatter with one item per variable (name, item type, status IN, OUT or IN_OUT,
 * value). After a call, formatResult writes that buffer back with the OUT values. After a query,
 * it writes the rows to RESULT (a buffer with one item "DATA" per row, each holding a buffer with
 * one item per column), or hands the buffer to Command.setQueryResultBuffer if the command does not
 * want it serialized, and sets PARTIAL_RESULT and, with COUNT_ROWS, ROW_COUNT.
 * <p>
 * SELECT_COLUMNS may give the item type of result columns, as "NAME=TYPE" entries separated by
 * commas, e.g. "AMOUNT=DEC". Other columns get their type from the JDBC meta-data.
 * <p>
 * Propagated variables: the parent command (the last one with PROPAGATED_VARIABLES, which may be
 * this one) lists variables whose values pass from one command to the next. A BIND_VARIABLE takes
 * the value of the bind variable PARAMETER_NAME. An ATTRIBUTE_NAME takes the value of item
 * ATTRIBUTE_NAME in the attribute string held by the bind variable PARAMETER_NAME. Before a command
 * runs, the values known so far (VARIABLE_VALUE) are put into its variables. After it has run, the
 * values it has are stored in VARIABLE_VALUE for the commands that follow.
 */
public class RecordCommandInstance extends CommandInstance
{
   private static final String COLUMN_DELIM = ",";
   private static final String TYPE_DELIM = "=";

   private final Command command;
   private final Command parent;
   private final boolean returnRefCursor;
   private final Logger log;

   private Buffer queryResult;
   private boolean partialResult;
   private int rowCount = -1;
   private Map<String, String> columnTypes;

   /**
    * @param command the command to run
    * @param parent the command that holds the propagated variables, or null
    * @param context the invocation's context
    * @param security the supervisor that checks the objects the statement uses, or null for no check
    * @param returnRefCursor true if the command is run to open a ref cursor
    */
   public RecordCommandInstance(Command command, Command parent, RequestContext context, SecuritySupervisor security, boolean returnRefCursor) throws IfsException
   {
      super(command.statement.getValue(), parseBindVariables(command));
      this.command = command;
      this.parent = parent;
      this.returnRefCursor = returnRefCursor;
      this.log = context.getLogger();

      if (parent != null)
         putPropagatedVariables(parent.propagatedVariables);

      if (security != null)
         security.checkStatement(getStatement(), isSelect());
   }

   /**
    * True if the command is run as a query. In ref cursor mode it never is: a SELECT is then opened
    * as the cursor by PlsqlProcessor.call.
    */
   public boolean isSelectStatement()
   {
      return !returnRefCursor && isSelect();
   }

   /**
    * Returns the item type SELECT_COLUMNS gives for a result column, or null.
    * @throws SystemException METADATADELIM if an entry lacks its delimiter
    */
   String getColumnType(String column) throws SystemException
   {
      if (columnTypes == null)
      {
         columnTypes = new HashMap<>();
         String meta = command.selectColumns.getValue();
         if (meta != null && meta.trim().length() > 0)
         {
            for (String entry : meta.split(COLUMN_DELIM))
            {
               int pos = entry.indexOf(TYPE_DELIM);
               if (pos < 0)
                  throw new SystemException(Texts.METADATADELIM, TYPE_DELIM, meta);
               columnTypes.put(entry.substring(0, pos).trim().toUpperCase(), entry.substring(pos + 1).trim());
            }
         }
      }
      return columnTypes.get(column.toUpperCase());
   }

   int getMaxRows()
   {
      return PlsqlUtil.nvl(command.maxRows, 0);
   }

   int getSkipRows()
   {
      return PlsqlUtil.nvl(command.skipRows, 0);
   }

   boolean countRows()
   {
      return PlsqlUtil.nvl(command.countRows, false);
   }

   /**
    * Keeps the result of the query until formatResult.
    * @param rows one item per row
    * @param partial true if there are more rows than were returned
    * @param count the number of rows the query gives, or -1 if they were not counted
    */
   void setQueryResult(Buffer rows, boolean partial, int count)
   {
      this.queryResult = rows;
      this.partialResult = partial;
      this.rowCount = count;
   }

   /**
    * Writes the result of the query or call into the command, and keeps the values of the
    * propagated variables for the commands that follow.
    */
   public void formatResult() throws IfsException
   {
      try
      {
         ExtendedBufferFormatter formatter = new ExtendedBufferFormatter();
         if (queryResult != null)
         {
            if (command.serializeQueryResult())
               command.result.setValue(formatter.format(queryResult));
            else
               command.setQueryResultBuffer(queryResult);
            command.partialResult.setValue(partialResult);
            if (rowCount >= 0)
               command.rowCount.setValue(rowCount);
         }
         else
            command.bindVariables.setValue(formatter.format(getBindVariables()));
      }
      catch (IOException e)
      {
         throw new SystemException(e, "PLSQLFORMATRESULT:Cannot format the result of the command: &1", e.getMessage());
      }

      if (parent != null)
         takePropagatedVariables(parent.propagatedVariables);
   }

   private static Buffer parseBindVariables(Command command) throws SystemException
   {
      Buffer buf = PlsqlUtil.createNewBuffer();
      if (!command.bindVariables.isNull())
      {
         try
         {
            new ExtendedBufferFormatter().parse(command.bindVariables.getValue(), buf);
         }
         catch (BufferFormatException | IOException e)
         {
            throw new SystemException(e, "PLSQLBINDVARS:Cannot read the bind variables of the command: &1", e.getMessage());
         }
      }
      return buf;
   }

   /**
    * Puts the known values of the propagated variables into this command's bind variables.
    */
   private void putPropagatedVariables(PropagatedVariableArray vars) throws IfsException
   {
      for (int i = 0; i < vars.size(); i++)
      {
         PropagatedVariable var = vars.get(i);
         if (!var.variableValue.exist())
            continue;
         String param = var.parameterName.getValue();
         String value = var.variableValue.getValue();
         Item item = findBindVariable(param);
         if (var.variableType.getValue() == VariableTypeEnumeration.ATTRIBUTE_NAME)
         {
            if (item != null)
               item.setValue(setAttribute(item.getString(), var.attributeName.getValue(), value));
         }
         else if (item != null)
            item.setValue(value);
         else if (containsBindName(param))
            getBindVariables().addItem(new Item(param, "T", "IN", value));
         if (log.debug)
            log.debug("Propagated variable &1 (&2) set to [&3]", param, var.attributeName.getValue(), value);
      }
   }

   /**
    * Stores the values this command has for the propagated variables.
    */
   private void takePropagatedVariables(PropagatedVariableArray vars) throws IfsException
   {
      for (int i = 0; i < vars.size(); i++)
      {
         PropagatedVariable var = vars.get(i);
         Item item = findBindVariable(var.parameterName.getValue());
         if (item == null)
            continue;
         if (var.variableType.getValue() == VariableTypeEnumeration.ATTRIBUTE_NAME)
         {
            String value = new AttributeString(item.getString()).getItemValue(var.attributeName.getValue());
            if (value != null)
               var.variableValue.setValue(value);
         }
         else
            var.variableValue.setValue(item.getString());
      }
   }

   private boolean containsBindName(String name)
   {
      for (String bindName : getBindNames())
         if (bindName.equalsIgnoreCase(name))
            return true;
      return false;
   }

   /**
    * Returns the attribute string with the item set to the value, replacing an item of that name.
    */
   private static String setAttribute(String attrString, String name, String value)
   {
      AttributeString in = new AttributeString(attrString);
      AttributeString out = new AttributeString();
      for (FndText item = in.getNextItem(); item != null; item = in.getNextItem())
      {
         if (!item.getName().equals(name))
            out.add(item.getName(), item.getValue());
      }
      out.add(name, value);
      return out.toString();
   }
}
