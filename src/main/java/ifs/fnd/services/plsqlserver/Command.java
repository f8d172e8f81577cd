/*
 * Groups the attributes of one COMMAND record in the PLSQL_SERVER namespace. They are the
 * statement text, binary bind variables, row settings (skip, max, count, row count), a binary
 * result with its record type, a partial-result flag, a cursor id, select columns, an outer-block
 * flag, and a nested array of PropagatedVariable records. The constructor registers these thirteen
 * attributes with the view. Two transient fields stay outside the attribute set: a query-result
 * Buffer and a flag that is true by default. Callers read and set both through the paired
 * accessors, and nothing else in this class touches them.
 */
package ifs.fnd.services.plsqlserver;

import ifs.fnd.buffer.Buffer;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAlpha;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndBinary;
import ifs.fnd.record.FndBoolean;
import ifs.fnd.record.FndInteger;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndText;
import ifs.fnd.record.FndView;

public class Command extends FndView
{
   private static final FndRecordMeta viewMeta = new FndRecordMeta("PLSQL_SERVER", "COMMAND");

   private static final FndAttributeMeta bindVariablesMeta = new FndAttributeMeta(viewMeta,
               "BIND_VARIABLES");
   private static final FndAttributeMeta countRowsMeta = new FndAttributeMeta(viewMeta,
               "COUNT_ROWS");
   private static final FndAttributeMeta maxRowsMeta = new FndAttributeMeta(viewMeta,
               "MAX_ROWS");
   private static final FndAttributeMeta partialResultMeta = new FndAttributeMeta(viewMeta,
               "PARTIAL_RESULT");
   private static final FndAttributeMeta resultMeta = new FndAttributeMeta(viewMeta,
               "RESULT");
   private static final FndAttributeMeta resultRecordTypeMeta = new FndAttributeMeta(viewMeta,
               "RESULT_RECORD_TYPE", null, 0, 100);
   private static final FndAttributeMeta rowCountMeta = new FndAttributeMeta(viewMeta,
               "ROW_COUNT");
   private static final FndAttributeMeta skipRowsMeta = new FndAttributeMeta(viewMeta,
               "SKIP_ROWS");
   private static final FndAttributeMeta statementMeta = new FndAttributeMeta(viewMeta,
               "STATEMENT", null, 0, 32000);
   private static final FndAttributeMeta cursorIdMeta = new FndAttributeMeta(viewMeta,
               "CURSOR_ID", null, 0, 200);
   /**
    * Unlike most metas here, selectColumnsMeta and generateOuterBlockMeta pass an empty string
    * instead of null as their third argument.
    */
   private static final FndAttributeMeta selectColumnsMeta = new FndAttributeMeta(viewMeta,
               "SELECT_COLUMNS", "", 0, 32000);
   private static final FndAttributeMeta generateOuterBlockMeta = new FndAttributeMeta(viewMeta,
               "GENERATE_OUTER_BLOCK", "", 0);
   private static final FndAttributeMeta propagatedVariablesMeta = new FndAttributeMeta(viewMeta,
               "PROPAGATED_VARIABLES");

   public final FndBinary            bindVariables     = new FndBinary(bindVariablesMeta);
   public final FndBoolean           countRows         = new FndBoolean(countRowsMeta);
   public final FndInteger           maxRows           = new FndInteger(maxRowsMeta);
   public final FndBoolean           partialResult     = new FndBoolean(partialResultMeta);
   public final FndBinary            result            = new FndBinary(resultMeta);
   public final FndAlpha             resultRecordType  = new FndAlpha(resultRecordTypeMeta);
   public final FndInteger           rowCount          = new FndInteger(rowCountMeta);
   public final FndInteger           skipRows          = new FndInteger(skipRowsMeta);
   public final FndAlpha             statement         = new FndAlpha(statementMeta);
   public final FndText              cursorId          = new FndText(cursorIdMeta);
   public final FndAlpha             selectColumns     = new FndAlpha(selectColumnsMeta);
   public final FndBoolean           generateOuterBlock = new FndBoolean(generateOuterBlockMeta);
   /**
    * The nested array is created against this view's meta. PropagatedVariable elements are added
    * to it rather than being replaced.
    */
   public final PropagatedVariableArray propagatedVariables = new PropagatedVariableArray(propagatedVariablesMeta);

   /**
    * It is transient and never passed to add, so the buffer is neither a view attribute nor kept
    * by Java serialization. It stays null until setQueryResultBuffer is called.
    */
   private transient Buffer          queryResultBuffer;
   /**
    * It is true on every newly constructed Command. If an instance is restored by Java
    * deserialization, this transient field is not restored and takes the default false.
    */
   private transient boolean         serializeQueryResult = true;

   public Command()
   {
      super(viewMeta);

      this.add(bindVariables);
      this.add(countRows);
      this.add(maxRows);
      this.add(partialResult);
      this.add(result);
      this.add(resultRecordType);
      this.add(rowCount);
      this.add(skipRows);
      this.add(statement);
      this.add(cursorId);
      this.add(selectColumns);
      this.add(generateOuterBlock);
      this.add(propagatedVariables);
   }

   /**
    * Plain getter. The flag changes nothing inside this class, so only its callers give it effect.
    */
   public boolean serializeQueryResult()
   {
      return this.serializeQueryResult;
   }

   public void setSerializeQueryResult(boolean serializeQueryResult)
   {
      this.serializeQueryResult = serializeQueryResult;
   }

   public Buffer getQueryResultBuffer()
   {
      return this.queryResultBuffer;
   }

   /**
    * Stores the reference as given, without copying. Passing null clears a previously set buffer.
    */
   public void setQueryResultBuffer(Buffer buf)
   {
      this.queryResultBuffer = buf;
   }

   public FndAbstractRecord newInstance()
   {
      return new Command();
   }

   public static Command newRecord()
   {
      return new Command();
   }
}
