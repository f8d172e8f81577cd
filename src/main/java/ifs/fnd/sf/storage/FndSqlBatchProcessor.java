/*
 * Applies one set of changes, given as a value record, to every stored record that a condition
 * record selects, or removes all of those records. batchSave scans the value tree with
 * BatchSaveInputFlags and picks one of two paths. The cursor path queries the matching records,
 * copies the dirty attributes into each one and saves them one at a time through FndSqlStorage.
 * The LU path builds a single anonymous PL/SQL block of nested cursor loops that call package
 * Modify__, Lock__ and Remove__ procedures, then runs it and hands the collected info text to
 * PlsqlUtil. The connection, statement, PL/SQL buffer, block counter and owner prefix are instance
 * fields that each call rewrites, so batchSave must set the connection before either path runs.
 */
package ifs.fnd.sf.storage;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndAbstractAggregate;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndBaseEntityView;
import ifs.fnd.record.FndCompoundAttribute;
import ifs.fnd.record.FndCompoundAttributeMeta;
import ifs.fnd.record.FndCompoundReference;
import ifs.fnd.record.FndCompoundReferenceMeta;
import ifs.fnd.record.FndEntityState;
import ifs.fnd.record.FndEntityView;
import ifs.fnd.record.FndLUEntityView;
import ifs.fnd.record.FndPersistentView;
import ifs.fnd.record.FndQueryStorage;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndRecordState;
import ifs.fnd.record.FndSaveStorage;
import ifs.fnd.record.FndSqlValue;
import ifs.fnd.record.serialization.FndAutoString;
import ifs.fnd.services.plsqlserver.AttributeString;
import ifs.fnd.services.plsqlserver.service.PlsqlUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds per-call state in fields; the private generators append to the shared plsql buffer and
 * bind parameters on the shared stmt, so they only work inside a batchSave call.
 */
class FndSqlBatchProcessor {
   
   private final Logger log;
   
   private final FndSqlStorage storage;
   private final FndSqlStorageUtil util;
   
   /**
    * Set by batchSave from the storage context for the condition record and used by both save
    * paths.
    */
   private FndConnection connection;
   /**
    * The one statement of the current path; in the LU path every IN parameter is bound while the
    * text is generated, so bind order must follow the order of the '?' markers in plsql.
    */
   private FndStatement stmt;
   private FndAutoString plsql;
   /**
    * Counter that numbers generated PL/SQL blocks; block n loops over a record named R<n>, which
    * nested detail queries use for their join conditions.
    */
   private int nextPlsqlBlockNr;
   /**
    * Application owner schema followed by a dot, put in front of the Trace_SYS calls emitted in
    * debug mode.
    */
   private String aoPrefix;
   
   FndSqlBatchProcessor(FndSqlStorage storage, FndSqlStorageUtil util, Logger log) {
      this.storage = storage;
      this.util = util;
      this.log = log;
   }
   
   /**
    * The target state must be null (asserted). The LU path is chosen only when every record in the
    * value tree is an LU view and no dirty LOB or custom-storage detail is present.
    */
   void batchSave(FndBaseEntityView value, FndBaseEntityView condition, FndEntityState.Enum targetState)
         throws IfsException {
      assert targetState == null;
      
      // Stored in a field because the private save and generate methods read it rather than taking
      // it as a parameter.
      connection = storage.context.getConnection(condition);
      
      BatchSaveInputFlags input = new BatchSaveInputFlags();
      input.analyzeInputRecord(value);
      if (log.debug) log.debug("FndSqlBatchProcessor.batchSave(): analyzeInputRecord: &1", new Object[] { input.toString() });
      
      // LU-based value is given. Only if nothing else is needed, we can use LU-based batchsave.
      // Cursor-based is needed if input value contains non-LU views.
      // Cursor-based is also needed if input value has any dirty LOB attributes or custom storage.
      if (input.nativeRecordExists || input.dirtyLobExists || input.customStorageExists) {
         // Any native record, dirty LOB or custom storage in the value tree forces the
         // record-by-record cursor path.
         batchSaveCursor(value, condition, null);
      } else {
         // These casts hold because nativeRecordExists is false, so analyzeInputRecord found the
         // top-level value to be an FndLUEntityView.
         batchSaveLU((FndLUEntityView) value, (FndLUEntityView) condition);
      }
   }
   
   private void batchSaveCursor(FndPersistentView value, FndPersistentView condition, FndEntityState.Enum targetState)
         throws IfsException {
      assert targetState == null;
      
      if (log.debug) log.debug("FndSqlBatchProcessor.batchSaveCursor(&1, &2, null)", new Object[] { value.getName(), condition.getName() });
      
      // Created here and closed in the finally block, so a failed query or save never leaves the
      // statement open.
      stmt = this.storage.createStatement(connection, condition);

      boolean alias = true;
      boolean remove = value.getState() == FndRecordState.REMOVED_RECORD;
      
      try {
         // Marks in the condition tree the keys, objid/objversion, entity state and included
         // details, so that the fetched records carry what the later save needs.
         prepareBatchSaveCursor(value, condition, true);
            
         FndAutoString sql = new FndAutoString(256);
         FndAutoString sqlOrderBy = new FndAutoString(0);
         FndSqlStorage.SelectStatementContext stmtCtx =
            new FndSqlStorage.SelectStatementContext(stmt);
   
         // The return value tells whether a WHERE clause was already started; each condition
         // appender receives its negation as the "first" flag, so it chooses between WHERE and
         // AND.
         boolean conditionAdded = storage.createBaseSelectStatement(
            condition, null, stmtCtx, sql, null, sqlOrderBy, connection);
   
         // Continue only if a SELECT statement was created
         if (sql.length() > 0) {
            // Advanced conditions go first; if they add anything, the simple conditions continue
            // with AND instead of opening a WHERE.
            if (util.appendAdvancedConditions(condition, sql, stmt, !conditionAdded, alias, connection))
               conditionAdded = true;
            util.appendSimpleConditions(condition, sql, stmt, !conditionAdded, alias);
            stmt.prepare(sql);
            stmt.setFetchSize(storage.context.defaultFetchSize);
            stmt.executeQuery();
            
            FndResultSet result = stmt.getFndResult();
            int j = 0;
            while (true) {
               // fetch next record
               FndBaseEntityView view = (FndBaseEntityView)storage.fetch(result, stmtCtx, condition);
               if (view == null) break; // exit if no more records
   
               // Loads the detail records of the fetched row, so copyDirtyAttributes has detail
               // rows to change.
               storage.queryCompoundAttributes(stmtCtx, connection, condition, view);
               // Marking the fetched record as queried before applying rules makes it count as an
               // existing record, not a new one.
               view.setState(FndRecordState.QUERY_RECORD);
               FndEntityHandler.applyRules(view);
   
               // Rules run once on the freshly fetched record and again after the copy, so they
               // see the changed values before validation.
               copyDirtyAttributes(value, view);
               FndEntityHandler.applyRules(view);
               storage.markRecordsToRemove(view, false);
               view.validate(false);
               // Stops the whole batch at the first record that fails validation; rows saved in
               // earlier iterations have already been passed to storage.save.
               view.abortIfInvalid();
               
               // Each matching record is saved on its own, with the independent-entity flag worked
               // out per record.
               storage.save(connection, view, util.isIndependentEntity(view), null);
            }
         }
      } finally {
         if (stmt != null) stmt.close();
      }
   }
   
   // Copy dirty attributes from "fromView" to "toView". 
   private void copyDirtyAttributes(FndAbstractRecord fromView, FndAbstractRecord toView) {
      if (fromView.getState() == FndRecordState.REMOVED_RECORD) {
         toView.setState(FndRecordState.REMOVED_RECORD);
         return;
      }

      int count = Math.min(fromView.getAttributeCount(), toView.getAttributeCount());
      
      for (int i=0; i<count; i++) {
         FndAttribute fromAttr = fromView.getAttribute(i);
         FndAttribute toAttr = toView.getAttribute(i);
         if (fromAttr.isCompound()) {
            FndPersistentView fromElem = getFirstElement((FndCompoundAttribute) fromAttr);
            if (fromElem != null) {
               if (toAttr.isVector()) {
                  FndAbstractArray toArr = (FndAbstractArray) toAttr;
                  // The first element of the source array is copied to every element of the target array
                  for (int j=0; j<toArr.size(); j++) {
                     FndAbstractRecord toElem = FndAttributeInternals.internalGet(toArr, j);
                     copyDirtyAttributes(fromElem, toElem);
                  }
               } else {
                  FndAbstractAggregate toAgg = ((FndAbstractAggregate) toAttr);
                  FndAbstractRecord toElem = FndAttributeInternals.internalGetRecord(toAgg); 
                  copyDirtyAttributes(fromElem, toElem);
               }
            }
         } else if (fromAttr.isDirty()) {
            // Only dirty simple attributes are copied, so attributes the caller did not set keep
            // their stored values.
            FndAttributeInternals.internalSetValue(toAttr, FndAttributeInternals.internalGetValue(fromAttr));
         }
      }
   }
   
   // --------------------------------------------------------------------------
   // LU-BASED BATCH-SAVE
   // --------------------------------------------------------------------------

   private void batchSaveLU(FndLUEntityView value, FndLUEntityView condition)
         throws IfsException {
      if (log.debug) log.debug("FndSqlBatchProcessor.batchSaveLU(&1, &2)", new Object[] { value.getName(), condition.getName() });
      
      // Every generate call binds its IN parameters on this statement as it writes the text, so
      // each bind lines up with its '?' marker.
      this.stmt = storage.createStatement(connection, condition);
      this.plsql = new FndAutoString(256);
      this.aoPrefix = storage.context.appOwner() + ".";
      
      // Advances the counter before the first block is generated, so the top-level block reads the
      // new value as its own number.
      this.nextPlsqlBlockNr++;
      
      try {
         // Outer block: tmpinfo_ receives the info of each package call, allinfo_ collects all of
         // it as a clob, and totcount_ counts loop iterations across all nested blocks for
         // tracing.
         plsql.append("\n\ndeclare\n");
         plsql.append("   tmpinfo_  varchar2(32767);\n");
         plsql.append("   tmpattr_  varchar2(32767);\n");
         plsql.append("   allinfo_  clob;\n");
         plsql.append("   totcount_ integer := 0;\n");
         
         plsql.append("begin\n");

         generateBatchSaveLU(value, condition, nextPlsqlBlockNr, "   ");         
         
         // The OUT marker is the last '?' in the text and its parameter is defined after
         // generation, after every IN parameter, so positional binding matches.
         plsql.append("   ? := allinfo_;\n");
         plsql.append("end;\n");

         FndSqlValue outinfo = new FndSqlValue("INFO", null, true, true);
         outinfo.setDirection(FndSqlValue.DIRECTION_OUT);
         this.stmt.defineParameter(outinfo);
         
         this.stmt.prepareCall(plsql);
         this.stmt.execute();
         
         // The OUT parameter is the last one defined, so its index equals the parameter count.
         String info = this.stmt.getLongText(stmt.getParameterCount()); 
         if (this.log.debug) this.log.debug("   INFO: &1", new Object[] { info });
         
         PlsqlUtil.processInfo(info);
         
      } finally {
         if (stmt != null) stmt.close();
      }
   }
      
   /**
    * Emits one nested PL/SQL block: a constant attr_ bound to the value's set attributes, then a
    * cursor loop over a SELECT equivalent to the LU query of the condition. The loop calls
    * Modify__ for each row and recurses into the details inside the loop, so each detail query
    * joins to the current parent row. A removed value emits the cascade-removal code instead.
    */
   private void generateBatchSaveLU(FndLUEntityView value, FndLUEntityView condition, int parentPlsqlBlockNr, String indent)
         throws IfsException {
      
      verifySameType(value, condition);
      
      // Takes this block's number and advances the counter before any recursion, so nested blocks
      // always get higher numbers than their parent.
      int plBlockNr = nextPlsqlBlockNr++;  // local var indicating plsql block number (used in loopVar e.g. R42) 
      
      FndRecordState state = value.getState();
      // TODO: Base processing on entity state. Typically if a value object lacks state, it should be created. Requirement should be object ID. Otherwise state should decide whether to do modify() or remove().
      boolean modify = (state != FndRecordState.REMOVED_RECORD);
      String loopVar = "R"+plBlockNr;

      plsql.append(indent, "declare\n");
      
      if (modify) {
         // Create an attribute string from only those attributes that are set.
         // We will use this as a template for all records to avoid affecting unmodified attributes.
         AttributeString attrString = new AttributeString(value, false);
         String attrStrValue = attrString.toString();
         // The length is at least 1 because a varchar2(0) declaration is not valid PL/SQL.
         // Example: an empty attribute string still declares varchar2(1).
         int attrStrLen = Math.max(attrStrValue.length(), 1); // minimum 1
         // Bound now because the attr_ marker comes before any '?' the SELECT adds below.
         this.stmt.defineInParameter(new FndSqlValue("ATTR", attrStrValue, false, false));
         plsql.append(indent, "   attr_  constant varchar2(").appendInt(attrStrLen).append(") := ?;\n");
      }

      plsql.append(indent, "   count_ integer := 0;\n");
      plsql.append(indent, "begin\n");
      plsql.append(indent, "   for ", loopVar, " in\n(\n ");
      
      // Create SQL statement that will give same result as the LU query
      condition.excludeQueryResults(); // clear values generated by query
      // Modify__, Lock__ and Remove__ all read objid and objversion from the loop record, so the
      // cursor must select them.
      condition.objId.include();
      condition.objVersion.include();
      
      // The condition's primary key plus the parent-in-parent key of each non-empty detail are
      // collected; including them makes the loop record expose every column that nested detail
      // queries join to through R<n>.column.
      List<FndCompoundReference> parentKeys = new ArrayList<FndCompoundReference>();
      parentKeys.add(condition.getPrimaryKey()); // condition
      addNonEmptyPersistentDetails(value, parentKeys); // all non-empty details of value
      
      // Primary key and detail keys must be included in SELECT stmt.
      for (FndCompoundReference parentKey : parentKeys)
         parentKey.include();
      
      FndAutoString select = new FndAutoString(256);
      FndAutoString sqlOrderBy = new FndAutoString(0);
      FndSqlStorage.SelectStatementContext stmtCtx =
         new FndSqlStorage.SelectStatementContext(stmt);

      boolean conditionAdded = storage.createBaseSelectStatement(
         condition, null, stmtCtx, select, null, sqlOrderBy, connection);

      // Add JOIN conditions to parent view for detail records
      FndCompoundAttribute container = condition.getContainer();
      // Only nested calls have a block number above 1. A top-level condition that has a container
      // is therefore not joined to any loop record.
      if (container != null && plBlockNr>1) { // Detail LU-record ?
         FndCompoundAttributeMeta metaContainer = condition.getContainer().getCompoundMeta();
         appendParentKeyConditionLU(parentPlsqlBlockNr, metaContainer, condition, select, !conditionAdded);
         conditionAdded = true;
      }
      
      // Advanced conditions first, then simple conditions, with the same WHERE/AND hand-off as in
      // the cursor path.
      if (util.appendAdvancedConditions(condition, select, stmt, !conditionAdded, true, connection))
         conditionAdded = true;
      util.appendSimpleConditions(condition, select, stmt, !conditionAdded, true);
      
      plsql.append(select);
      plsql.append("\n)\n");
      plsql.append(indent, "   loop\n");
      plsql.append(indent, "      count_ := count_ + 1;\n");
      plsql.append(indent, "      totcount_ := totcount_ + 1;\n");
      
      if (log.debug) debugLuEntityKeys(loopVar, indent, parentKeys);

      if (modify) {
         // Each iteration starts from a fresh copy of the template, so every row receives the same
         // attribute string, and the constant attr_ is never passed to the call itself.
         plsql.append(indent, "      ", "tmpattr_ := attr_;\n");

         if (log.debug) {
            plsql.append(indent, "      --\n");
            plsql.append(indent, "      -- Modifying ", value.getName(), " (", loopVar, ")\n");
            plsql.append(indent, "      --\n");
         }
         plsql.append(indent, "      ");
         util.appendPlsqlPackageName(value, plsql);
         // One Modify__ call per selected row, using the row's objid and objversion with the 'DO'
         // action.
         plsql.append(".Modify__(tmpinfo_, ", loopVar, ".objid, ", loopVar, ".objversion, tmpattr_, 'DO');\n");
         plsql.append(indent, "      allinfo_ := allinfo_ || tmpinfo_;\n");
         if (log.debug) plsql.append(indent, "      ", aoPrefix, "Trace_SYS.Message('');\n");

         // Both iterators move in step; this relies on verifySameType having proved value and
         // condition to be the same class, so their details come in the same order.
         FndCompoundAttribute.Iterator vDetails = value.persistentDetails();
         FndCompoundAttribute.Iterator cDetails = condition.persistentDetails();

         while (vDetails.hasNext()) {
            FndCompoundAttribute vAttr = vDetails.next();
            final FndCompoundAttribute cAttr = cDetails.next();

            FndLUEntityView detailValue = getFirstLuElement(vAttr);
            if (detailValue == null) {
               // Ignore details that are not included in array or in embedded record. 
               continue;
            }
            FndLUEntityView detailCondition = getFirstLuElement(cAttr);

            // A detail that has changes in the value but no condition record cannot be queried, so
            // generation stops with an error.
            if (detailCondition == null) {
               throw new SystemException("FNDBATCHSAVE_MISSCOND:Cannot perform batchSave. Missing query condition record in detail attribute &1", cAttr.getMeta().getFullName());
            }
            // The detail block is emitted inside this loop with a deeper indent and this block's
            // number as parent, so its SELECT joins on the current R<n> row.
            generateBatchSaveLU(detailValue, detailCondition, plBlockNr, indent + "      ");
         }
         
         if (log.debug) {
            plsql.append(indent, "      --\n");
            plsql.append(indent, "      -- Modified ", value.getName(), " (", loopVar, ")\n");
            plsql.append(indent, "      --\n");
         }
         
      } else { // remove
         // A fresh instance of the value's class serves as the removal template, so the
         // cascade-delete detail records created during generation go into it and not into the
         // caller's value.
         FndLUEntityView view = (FndLUEntityView)value.newInstance();
         generateBatchRemoveLU(view, plBlockNr, indent + "      ");
      }
      
      plsql.append(indent, "   end loop; -- ", loopVar, "\n");
      plsql.append(indent, "end;\n");
   }
      
   /**
    * Emits removal code for the row held in R<parent>: Lock__ on that row, then for each
    * cascade-delete detail that is not read-only a nested loop that selects its rows joined to the
    * parent row and removes them recursively, and finally Remove__ on the row itself. Details are
    * therefore removed depth-first, before their master.
    */
   private void generateBatchRemoveLU(FndLUEntityView view, int parentPlsqlBlockNr, String indent)
         throws IfsException {
      String parentLoopVar = "R"+parentPlsqlBlockNr;

      if (log.debug) {
         plsql.append(indent, "--\n");
         plsql.append(indent, "-- Removing ", view.getName(), " (", parentLoopVar, ")\n");
         plsql.append(indent, "--\n");
      }
      
      plsql.append(indent);
      util.appendPlsqlPackageName(view, plsql);
      // The master row is locked before any of its details are removed.
      plsql.append(".Lock__(tmpinfo_, ", parentLoopVar, ".objid, ", parentLoopVar, ".objversion);\n");
      plsql.append(indent, "allinfo_ := allinfo_ || tmpinfo_;\n");

      if (log.debug) plsql.append(indent, aoPrefix, "Trace_SYS.Message('');\n");
      
      ArrayList<FndCompoundAttribute> attrToRemove = null;
      FndCompoundAttribute.Iterator details = view.persistentCascadeDeleteDetails();
      while (details.hasNext()) {
         FndCompoundAttribute attr = details.next();
         FndRecordMeta elemMeta = attr.getCompoundMeta().getElement();
         // Read-only details are skipped, so no removal code is generated for them.
         if (elemMeta.isReadOnly()) continue;
         
         // Detail is removable ==> add it to list of details to watch and maybe remove 
         if (attrToRemove == null) {
            attrToRemove = new ArrayList<FndCompoundAttribute>();
         }
         attrToRemove.add(attr);
      }
      
      int attrToRemoveCount = attrToRemove == null ? 0 : attrToRemove.size();
      // Walks the removable details from last to first.
      for (int d=attrToRemoveCount-1; d>=0; d--) {
         FndCompoundAttribute attr = attrToRemove.get(d);
         
         int plBlockNr = nextPlsqlBlockNr++; // local var indicating plsql block number (used in loopVar e.g. R42) 
         String loopVar = "R"+plBlockNr;
         
         plsql.append(indent, "declare\n");
         plsql.append(indent, "   count_ integer := 0;\n");
         plsql.append(indent, "begin\n");
         plsql.append(indent, "   for ", loopVar, " in\n(\n ");
         
         // Get a detail record to build the query for the cascade delete
         FndLUEntityView detailView = null;
         // A new array record is added to the array, so it has a container, which getContainer()
         // below needs; an aggregate already holds its record.
         if (attr.isVector()) {
            FndAbstractArray arr = (FndAbstractArray) attr;
            detailView = (FndLUEntityView)arr.newRecord();
            FndAttributeInternals.internalAdd(arr, detailView);
         } else if (attr.isCompound()) {
            FndAbstractAggregate agg = (FndAbstractAggregate) attr;
            detailView = (FndLUEntityView)FndAttributeInternals.internalGetRecord(agg);
         }
         
         assert detailView != null;
         
         detailView.excludeQueryResults(); // clear values generated by query
         detailView.objId.include();
         detailView.objVersion.include();

         List<FndCompoundReference> parentKeys = new ArrayList<FndCompoundReference>();
         parentKeys.add(detailView.getPrimaryKey());
         // The detail's primary key plus the parent keys of its own cascade-delete details are
         // included, so deeper removal loops can join to this loop's record.
         addPersistentCascadeDeleteDetails(detailView, parentKeys); // all cascade-delete details of the detail record
         
         // Primary key and detail keys must be included in SELECT stmt.
         for (FndCompoundReference parentKey : parentKeys)
            parentKey.include();
         
         FndAutoString select = new FndAutoString(256);
         FndAutoString sqlOrderBy = new FndAutoString(0);
         FndSqlStorage.SelectStatementContext stmtCtx = new FndSqlStorage.SelectStatementContext(stmt);

         boolean conditionAdded = storage.createBaseSelectStatement(
            detailView, null, stmtCtx, select, null, sqlOrderBy, connection);

         // Add JOIN conditions to parent
         FndCompoundAttributeMeta metaContainer = detailView.getContainer().getCompoundMeta();
         // Always joined to the parent row, since a cascade-delete detail is never top-level.
         appendParentKeyConditionLU(parentPlsqlBlockNr, metaContainer, detailView, select, !conditionAdded);
         
         plsql.append(select);
         plsql.append("\n)\n");
         plsql.append(indent, "   loop\n");
         plsql.append(indent, "      count_ := count_ + 1;\n");
         plsql.append(indent, "      totcount_ := totcount_ + 1;\n");
         
         if (log.debug) debugLuEntityKeys(loopVar, indent, parentKeys);

         // Recurses with this loop's block number, so the detail's Lock__ and Remove__ use this
         // loop's record.
         generateBatchRemoveLU(detailView, plBlockNr, indent + "      ");
         
         plsql.append(indent, "   end loop; -- ", loopVar, "\n");
         plsql.append(indent, "end;\n");
      }

      plsql.append(indent);
      util.appendPlsqlPackageName(view, plsql);
      // Remove__ runs only after all nested detail loops have finished.
      plsql.append(".Remove__(tmpinfo_, ", parentLoopVar, ".objid, ", parentLoopVar, ".objversion, 'DO');\n");
      plsql.append(indent, "allinfo_ := allinfo_ || tmpinfo_;\n");

      if (log.debug) {
         plsql.append(indent, aoPrefix, "Trace_SYS.Message('');\n");
         
         plsql.append(indent, "--\n");
         plsql.append(indent, "-- Removed ", view.getName(), " (", parentLoopVar, ")\n");
         plsql.append(indent, "--\n");
      }
   }

   /**
    * Pairs the i-th element-key column with the i-th parent-key column, using the parent key's
    * attribute count for both. Example: parent block 3, table alias T, key column ORDER_NO on both
    * sides and first=true give "WHERE T.ORDER_NO = R3.order_no".
    */
   private void appendParentKeyConditionLU(int parentPlBlockNr, FndCompoundAttributeMeta metaContainer, FndPersistentView elemView, FndAutoString select, boolean first) throws SystemException {
      FndCompoundReferenceMeta parentKey = metaContainer.getParentKeyInParent();
      FndCompoundReferenceMeta elemKey = metaContainer.getParentKeyInElement();
      String elemPrefix = util.getTableAlias(elemView) + ".";
      String parentPrefix = "R" + parentPlBlockNr + ".";

      if (first) select.append("\n WHERE ");
      else       select.append("\n AND ");        

      int count = parentKey.getAttributeCount();
      for (int i=0; i<count; i++) {
         FndAttributeMeta pkey = parentKey.getAttribute(i);
         FndAttributeMeta ekey = elemKey.getAttribute(i);
         
         if (i > 0) select.append("\n AND ");
         
         select.append(elemPrefix, ekey.getColumn());
         select.append(" = ");
         select.append(parentPrefix, pkey.getColumn().toLowerCase());
      }
   }  

   /**
    * Emits trace calls run for each row: a message with totcount_ and the per-block count_, objid,
    * objversion, then one field per distinct key attribute name.
    */
   private void debugLuEntityKeys(String loopVar, String indent, List<FndCompoundReference> parentKeys) {
      plsql.append(indent, "      ", aoPrefix, "Trace_SYS.Message('[' || totcount_ || '] ' || '", loopVar, ".' || count_);\n");
      plsql.append(indent, "      ", aoPrefix, "Trace_SYS.Field('OBJID', ", loopVar, ".objid);\n");
      plsql.append(indent, "      ", aoPrefix, "Trace_SYS.Field('OBJVERSION', ", loopVar, ".objversion);\n");

      List<String> list = new ArrayList<String>();
      for (FndCompoundReference parentKey : parentKeys) {
         FndAttribute.Iterator iter = parentKey.iterator();
         while (iter.hasNext()) {
            String name = iter.next().getName();
            // The primary key and detail parent keys may share attribute names; each name is
            // traced only once.
            if (!list.contains(name)) {
               list.add(name);
            }
         }
      }
      for (String name : list) {
         plsql.append(indent, "      ", aoPrefix, "Trace_SYS.Field('");
         plsql.append(name);
         plsql.append("', ", loopVar, ".");
         plsql.append(name.toLowerCase());
         plsql.append(");\n");
      }
   }

   /**
    * Only details that have an element add their keys; these are the details the generator later
    * recurses into, so the needed join columns are selected.
    */
   private static void addNonEmptyPersistentDetails(FndPersistentView view, List<FndCompoundReference> list) {
      FndCompoundAttribute.Iterator details = view.persistentDetails();
      while (details.hasNext()) {
         FndCompoundAttribute attr = details.next();
         if (getFirstElement(attr) != null) { // Null if attribute not included, or if detail array is empty
            list.add(attr.getParentKeyInParent());
         }
      }
   }

   /**
    * Recursively marks the condition tree for the cursor query. Entity state is included only at
    * the top level, because the recursive call passes false.
    */
   private static void prepareBatchSaveCursor(FndPersistentView value, FndPersistentView condition, boolean includeEntityState)
         throws SystemException{
      verifySameType(value, condition);
      
      condition.excludeQueryResults();
      
      if (condition instanceof FndLUEntityView) {
         FndLUEntityView lu = (FndLUEntityView)condition;
         lu.objId.include();
         lu.objVersion.include();
      } else if (condition instanceof FndEntityView) {
         FndEntityView ent = (FndEntityView)condition;
         ent.objVersion.include();
      }
      
      if (includeEntityState && condition instanceof FndBaseEntityView) {
         FndBaseEntityView base = (FndBaseEntityView)condition;
         if (base.entityState() != null)
            base.entityState().include();
      }
      condition.getPrimaryKey().include();
      
      FndCompoundAttribute.Iterator vDetails = value.persistentDetails();
      FndCompoundAttribute.Iterator cDetails = condition.persistentDetails();

      while (vDetails.hasNext()) {
         FndCompoundAttribute vAttr = vDetails.next();
         FndCompoundAttribute cAttr = cDetails.next();

         FndPersistentView detailValue = getFirstElement(vAttr);
         if (detailValue == null) {
            // Ignore details that are not included in array or in embedded record. 
            continue;
         }
         FndPersistentView detailCondition = getFirstElement(cAttr);

         if (detailCondition == null) {
            throw new SystemException("FNDBATCHSAVE_MISSCOND:Cannot perform batchSave. Missing query condition record in detail attribute &1", cAttr.getMeta().getFullName());
         }
         
         // Including the detail attribute and its parent key makes the detail query load these
         // rows and join them to the master.
         cAttr.include();
         cAttr.getParentKeyInParent().include();
         
         prepareBatchSaveCursor(detailValue, detailCondition, false);
      }
   }

   private static void addPersistentCascadeDeleteDetails(FndAbstractRecord view, List<FndCompoundReference> list) {
      FndCompoundAttribute.Iterator details = view.persistentCascadeDeleteDetails();
      while (details.hasNext()) {
         FndCompoundAttribute attr = details.next();
         list.add(attr.getParentKeyInParent());
      }
   }

   /**
    * Returns the first element of an array, or the record of a non-null aggregate; returns null
    * for an empty array or a null aggregate.
    */
   private static FndPersistentView getFirstElement(FndCompoundAttribute attr) {
      if (attr.isVector()) {
         FndAbstractArray arr = (FndAbstractArray) attr;
         if (arr.size() > 0)
            return (FndPersistentView)FndAttributeInternals.internalGet(arr, 0);
         else
            return null;
      } else {
         FndAbstractAggregate agg = (FndAbstractAggregate) attr;
         if (!agg.isNull())
            return (FndPersistentView)FndAttributeInternals.internalGetRecord(agg);
         else
            return null;
      }
   }

   private static FndLUEntityView getFirstLuElement(FndCompoundAttribute attr) {
      return (FndLUEntityView) getFirstElement(attr);
   }

   /**
    * Flags gathered over the whole value tree; batchSave uses every flag except luRecordExists to
    * choose the path.
    */
   private static class BatchSaveInputFlags {
      boolean luRecordExists;
      boolean nativeRecordExists;
      boolean dirtyLobExists;
      boolean customStorageExists;

      /**
       * Recurses into every compound attribute that has an element, looking only at the first
       * element of an array. A dirty persistent long attribute sets dirtyLobExists. A compound
       * attribute object that implements FndSaveStorage or FndQueryStorage sets
       * customStorageExists.
       */
      private void analyzeInputRecord(FndAbstractRecord inputRecord) {
         if (inputRecord instanceof FndLUEntityView) {
            luRecordExists = true;
         } else {
            nativeRecordExists = true;
         }
         
         int count = inputRecord.getAttributeCount();
         for (int i=0; i<count; i++) {
            FndAttribute attr = inputRecord.getAttribute(i);
            if (attr.isDirty() && attr.getMeta().isPersistent()) {
               if (attr.isLong()) 
                  dirtyLobExists = true;
            }
            // TODO: What about dirty sub-records ?
            if (attr.isCompound()) {
               FndAbstractRecord elem = getFirstElement((FndCompoundAttribute)attr); 
               if (elem != null) {
                  if (attr instanceof FndSaveStorage || attr instanceof FndQueryStorage) {
                     customStorageExists = true;
                  }
                  analyzeInputRecord(elem);
               }
            }
         }
      }

      /**
       * Multi-line text used only in the debug log of batchSave.
       */
      @Override public String toString() {
         return "\n\tluRecordExists      = " + luRecordExists +
                "\n\tnativeRecordExists  = " + nativeRecordExists + 
                "\n\tdirtyLobExists      = " + dirtyLobExists +
                "\n\tcustomStorageExists = " + customStorageExists;
      }
   }

   /**
    * Compares the exact runtime classes, so a subclass and its base class count as different and
    * are rejected.
    */
   private static void verifySameType(FndAbstractRecord value, FndAbstractRecord condition)
         throws SystemException {
      // TODO: Can't compare non-native records !! Check that these two records are of the same file-view !!
      if (value.getClass() != condition.getClass()) {
         throw new SystemException("FNDBATCHSAVE_SAMETYPE:Cannot perform batchSave. Value-record [&1] and condition-record [&2] must be of the same type.", value.getClass().getName(), condition.getClass().getName());
      }
   }

}
