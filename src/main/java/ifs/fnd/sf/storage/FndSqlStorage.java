/*
 * Reads and writes entity view record trees through SQL selects and PL/SQL package procedures. It
 * covers get, query (into an array or as a cursor), bulk get, exist, populate, save, import, bulk
 * save, batch save and getDefaults. Each public entry point brackets its work with beforeCall and
 * afterCall. These share one Context per server context, which holds the connection, table
 * aliases, a statement cache and mode flags, and only the instance that created that Context
 * releases it. Reads build one SELECT from the included attributes, joining eligible aggregates,
 * and fetch rows through an attribute position list. They then recurse into details through
 * queryCompoundAttributes and queryDetailView, which reuse cached statements and results. Writes
 * walk the tree in a fixed order: independent details first, then the record itself through New__,
 * Modify__ or Remove__ (or their CRUD_ forms), then dependent details.
 */
package ifs.fnd.sf.storage;

import ifs.fnd.base.ApplicationException;
import ifs.fnd.base.DatabaseException;
import ifs.fnd.base.FndContext;
import ifs.fnd.base.FndDebug;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.base.SystemException;
import ifs.fnd.base.ValidationException;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.internal.FndRecordInternals;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndAbstractAggregate;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAdvancedQueryView;
import ifs.fnd.record.FndArray;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndBaseEntityView;
import ifs.fnd.record.FndBinary;
import ifs.fnd.record.FndCompoundAttribute;
import ifs.fnd.record.FndCompoundAttributeMeta;
import ifs.fnd.record.FndCompoundReference;
import ifs.fnd.record.FndCompoundReferenceMeta;
import ifs.fnd.record.FndEntityState;
import ifs.fnd.record.FndEntityView;
import ifs.fnd.record.FndGenericAggregate;
import ifs.fnd.record.FndImportStorage;
import ifs.fnd.record.FndInputStreamManager;
import ifs.fnd.record.FndLUEntityView;
import ifs.fnd.record.FndOutputStreamManager;
import ifs.fnd.record.FndPersistentView;
import ifs.fnd.record.FndPrepareStorage;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.record.FndQueryResultCategory;
import ifs.fnd.record.FndQueryStorage;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndRecordState;
import ifs.fnd.record.FndSaveStorage;
import ifs.fnd.record.FndSort;
import ifs.fnd.record.FndSqlType;
import ifs.fnd.record.FndSqlValue;
import ifs.fnd.record.FndText;
import ifs.fnd.record.IFndCustomFieldProvider;
import ifs.fnd.record.serialization.FndAutoString;
import ifs.fnd.service.IfsProperties;
import ifs.fnd.service.Util;
import ifs.fnd.services.plsqlserver.AttributeString;
import ifs.fnd.services.plsqlserver.service.PlsqlUtil;
import ifs.fnd.sf.FndServerContext;
import ifs.fnd.util.SimpleStack;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FndSqlStorage
        implements FndStorage {

    /**
     * Database logger shared with the util helper; every debug and trace message is built only
     * after checking the matching flag.
     */
    private Logger log = LogMgr.getDatabaseLogger();
    /**
     * Helper that appends SQL fragments, handles parent and primary keys and converts attribute
     * strings. It is given this storage and the same logger.
     */
    private FndSqlStorageUtil util = new FndSqlStorageUtil(this, log);
    /**
     * Per-call shared state. beforeCall takes it from the current server context or creates and
     * registers it, and it is null on an instance that has never been called.
     */
    Context context;
    /**
     * True only on the instance whose beforeCall created the Context. afterCall then unregisters
     * and closes it, and importEntity and save run validation only when it is true.
     */
    private boolean contextCreator;

    /**
     * Order of dirty states used by saveCompoundAttributes. Index 0 (removed) is handled in a
     * separate backward pass, and the add loop then starts at index 1, so every modified detail of
     * an array is saved before any new one.
     */
    private final static FndRecordState[] DIRTY_STATES
            = new FndRecordState[]{FndRecordState.REMOVED_RECORD,
                                   FndRecordState.MODIFIED_RECORD,
                                   FndRecordState.NEW_RECORD};

    /**
     * State shared by all FndSqlStorage instances that take part in one chain of nested storage
     * calls on the same server context.
     */
    public static final  class Context {
        /**
         * Identity map so that two equal but distinct records get separate aliases. It is cleared
         * by every createStatement and by every afterCall.
         */
        private IdentityHashMap<Object, String> tableAliases;
        /**
         * Application owner read once per Context from the PL/SQL configuration.
         */
        private String appOwner;
        /**
         * Single lazily fetched connection used by every statement in this Context; returned to
         * the connection manager by close.
         */
        private FndConnection dbConnection;
        /**
         * Detail statements keyed by the '^'-joined path of names in stmtCacheKey, reused across
         * rows while the Context lives.
         */
        private StatementCache stmtCache;
        /**
         * Stack of view and attribute names pushed and popped by queryCompoundAttributes;
         * queryDetailView joins it into the statement cache key.
         */
        private SimpleStack<String> stmtCacheKey;
        private FndServerContext serverContext;
        /**
         * True while the private get runs, so that detail queries it starts skip the advanced and
         * simple conditions of the detail condition view.
         */
        private boolean isGetOperation;
        /**
         * Set while a detail is being populated. It turns off the statement cache in
         * queryDetailView and makes it filter on primary and parent key values instead of only the
         * parent key.
         */
        private boolean populateMode;
        /**
         * Set while a NEW record or a dirty excluded detail is populated; appendSelectColumnList
         * then applies all filters to the top-level view.
         */
        private boolean dirtyPopulateMode;
        /**
         * Set by a top-level importEntity, so every nested save in the tree imports details
         * instead of saving them.
         */
        private boolean importMode;
        /**
         * Parent key, its meta and the container are handed to a nested query() call on a detail
         * storage. They are set just before that call and reset to null after it returns.
         */
        private FndCompoundReference parentKeyInParent;
        private FndCompoundReferenceMeta metaParentKeyInElement;
        private FndCompoundAttribute conditionContainer;
        /**
         * Incremented by beforeCall and decremented by afterCall, so it tracks how deeply storage
         * calls are nested on this Context.
         */
        private int recursionLevel;
        /**
         * Record the current statement is built for; set by createStatement and cleared by
         * afterCall.
         */
        private FndAbstractRecord stmtRoot;
        /**
         * Fetch sizes taken from the property snapshot when the Context is made. The default size
         * is used for open-ended queries, and the maximum caps the fetch size when a row limit is
         * given.
         */
        final int defaultFetchSize;
        final int maxFetchSize;

        /**
         * Created only from beforeCall, once per chain of nested storage calls.
         */
        private Context(FndServerContext serverContext)
                throws IfsException {
            this.serverContext = serverContext;
            tableAliases = new IdentityHashMap<Object, String>();
            stmtCache = new StatementCache();
            stmtCacheKey = new SimpleStack<String>();
            recursionLevel = 0;
            appOwner = FndPlsqlConfig.getApplicationOwner();
            IfsProperties p = IfsProperties.getSnapshot();
            defaultFetchSize = p.getDefaultFetchSize();
            maxFetchSize = p.getMaxFetchSize();
        }

        /**
         * Closes every cached statement before returning the connection. A failure to return the
         * connection is logged at debug level and swallowed, so afterCall still completes.
         */
        private void close() {
            stmtCache.close();
            if (dbConnection != null) {
                try {
                    returnConnection(dbConnection);
                }
                catch (Exception any) {
                    Logger tmpLog = LogMgr.getDatabaseLogger();
                    if (tmpLog.debug) {
                        tmpLog.debug("Exception while returning database connection ignored:\n &1",
                                     new Object[] {any.toString()});
                    }
                }
            }
        }

        String appOwner() {
            return appOwner;
        }

        Map<Object, String> tableAliases() {
            return tableAliases;
        }

        FndFilterMap getFilterMap() {
            return serverContext.getFilterMap();
        }

        FndAbstractRecord stmtRoot() {
            return stmtRoot;
        }

        FndServerContext getFndServerContext() {
            return serverContext;
        }

        /**
         * Fetches a PL/SQL connection from the connection manager on first use and returns that
         * same connection afterwards. The record argument is not used to choose it.
         */
        FndConnection getConnection(FndBaseEntityView record)
                throws IfsException {
            if (dbConnection == null) {
                dbConnection = serverContext.getConnectionManager().getPlsqlConnection();
            }
            return dbConnection;
        }

        /**
         * A null connection is ignored, so close can call this unconditionally.
         */
        private void returnConnection(FndConnection c)
                throws IfsException {
            if (c != null) {
                serverContext.getConnectionManager().returnConnection(c);
            }
        }
    }

    Logger getLogger() {
        return log;
    }

    /**
     * Joins the Context already registered on the current server context, or creates and registers
     * a new one and becomes its creator. Every caller pairs it with afterCall in a finally block.
     */
    private void beforeCall()
            throws IfsException {
        // A context already held by this instance is reused without consulting the server context.
        if (context == null) {
            FndServerContext srvctx = FndServerContext.getCurrentServerContext();
            // Check if another FndSqlStorage object created a context
            context = srvctx.getStorageContext();
            //Create context if this is the first FndSqlStorage object
            if (context == null) {
                contextCreator = true;
                context = new Context(srvctx);
                srvctx.setStorageContext(context);
            }
        }
        context.recursionLevel++;
    }

    /**
     * Runs after every entry point, nested or not: it clears aliases and the statement root and
     * lowers the recursion level. Only the creator unregisters the Context from the server context
     * before closing it, so the next top-level call starts with a fresh one.
     */
    protected void afterCall() {
        if (context == null) {
            // Reached when beforeCall failed before a context was assigned, so there is nothing to
            // undo.
            return;
        }
        context.tableAliases.clear();
        context.stmtRoot = null;
        context.recursionLevel--;
        //Release context and context cache if this is the FndSqlStorage object that created the context object
        if (contextCreator) {
            contextCreator = false;
            // The field is cleared before close so this instance no longer refers to a closed
            // Context.
            Context c = context;
            context = null;
            c.serverContext.setStorageContext(null);
            c.close();
        }
    }

    public FndSqlStorage() {
        if (log.debug) {
            log.debug("New instance of FndSqlStorage created: &1", new Object[]{this});
        }
    }

    /**
     * Each statement starts with an empty alias map and records its root record, so alias names
     * from an earlier statement never leak into the next one.
     */
    FndStatement createStatement(FndConnection c, FndAbstractRecord stmtRoot)
            throws SystemException {
        context.tableAliases.clear();
        context.stmtRoot = stmtRoot;
        return c.createStatement();
    }


    /**
     * Returns a record read from the database for the keys in the view, with excluded details
     * populated separately through the private populate.
     */
    @Override
    public FndBaseEntityView populate(FndBaseEntityView view)
            throws IfsException {
        try {
            beforeCall();

            if (log.trace) {
                log.trace("view=&1", new Object[]{view.getName()});
            }

            // The connection is taken from the shared Context, so nested calls reuse the same
            // connection.
            FndConnection c = context.getConnection(view);
            return (FndBaseEntityView) populate(c, view, null);
        }
        finally {

            afterCall();
        }
    }

    /**
     * NEW records are not read from the database: their simple attributes and identity are copied
     * into a fresh instance. Other records are read by populateRecord. In both cases, excluded
     * compound attributes are then populated recursively.
     */
    private FndPersistentView populate(
            FndConnection c,
            FndPersistentView conditionView,
            FndCompoundAttribute condContainer)
            throws IfsException {
        if (log.debug) {
            log.debug("connection=&1 view=&2 condContainer=&3",
                      new Object[]{String.valueOf(c),
                                   conditionView.getName(),
                                   (condContainer == null) ?
                                           "null" :
                                           condContainer.getName()});
        }
        // Remembers whether this call switched the flag on, so only that call switches it off and
        // an outer NEW record keeps the flag during nested populates.
        boolean clearDirtyPopulateMode = false;
        try {
            FndPersistentView resultView;

            if (conditionView.getState() == FndRecordState.NEW_RECORD) {
                if (context.dirtyPopulateMode == false) {
                    context.dirtyPopulateMode = true;
                    clearDirtyPopulateMode = true;
                    if (log.debug) {
                        log.debug("   dirtyPopulateMode = true (before NEW record &1)",
                                  new Object[]{conditionView.getName()});
                    }
                }
                // A new instance of the same view class keeps the attribute indexes aligned for
                // copySimpleAttributes.
                resultView =
                        (FndPersistentView) conditionView.newInstance();
                copySimpleAttributes(conditionView, resultView);
                // The condition's identity is copied so the result is taken as the same record as
                // the condition.
                FndRecordInternals.setIdentity(
                        resultView,
                        FndRecordInternals.getIdentity(conditionView));
            }
            else {
                resultView =
                        populateRecord(c, conditionView, condContainer);
            }

            // Call populate on all excluded compound attributes
            populateExcludedCompoundAttributes(c, conditionView, resultView);
            return resultView;
        }
        finally {
            if (clearDirtyPopulateMode) {
                context.dirtyPopulateMode = false;
                if (log.debug) {
                    log.debug("   dirtyPopulateMode = false (after NEW record &1)",
                              new Object[]{conditionView.getName()});
                }
            }
        }
    }

    /**
     * A top-level view is read with get. A detail is read through its container's query storage
     * when it has one, otherwise through queryDetailView in populate mode. A missing detail raises
     * FNDPOPULATENOTFOUND, and parent keys and identity are checked and copied afterwards.
     */
    private FndPersistentView populateRecord(
            FndConnection c,
            FndPersistentView conditionView,
            FndCompoundAttribute condContainer)
            throws IfsException {
        if (log.debug) {
            log.debug("connection=&1 conditionView=&2",
                      new Object[]{String.valueOf(c), conditionView.getName()});
        }

        FndPersistentView resultView = null;

        //  Copy missing parent keys from parent, includeParentKeys, etc...
        util.includeParentKeys(conditionView);

        // A null container means the view is not nested in a parent record.
        if (condContainer == null) {
            // View is top level
            resultView = (FndPersistentView) get(
                    (FndBaseEntityView) conditionView, c);
        }
        else {
            // View is detail
            boolean clearPopulateMode = false;
            try {
                // Note: If populateMode is true and conditionView.getState()==QUERY_RECORD
                // it does not necessarily mean queryDetailView() will be called!!

                // Set populateMode
                if (context.populateMode == false) {
                    context.populateMode = true;
                    // Only the call that switched populateMode on clears it in the finally block,
                    // so nested detail populates keep the flag.
                    clearPopulateMode = true;
                    if (log.debug) {
                        log.debug("   populateMode = true (before call to queryDetailView)");
                    }
                }

                // Assertion: conditionView.getParentKey() is part of condContainer
                util.checkParentKeyInDetail(condContainer, conditionView);

                // A container that also implements FndQueryStorage acts as an adapter that
                // performs the detail query itself.
                FndQueryStorage detailStorage = (condContainer instanceof FndQueryStorage) ?
                        (FndQueryStorage) condContainer : null;
                FndCompoundAttributeMeta metaContainer = condContainer.getCompoundMeta();
                FndCompoundReferenceMeta metaParentKeyInElement =
                        metaContainer.getParentKeyInElement();

                // A detail with its own query storage is queried through that storage;
                // the storage calls back into queryDetailView() via the context
                if (detailStorage != null && conditionView instanceof FndBaseEntityView) {
                    context.conditionContainer = condContainer;
                    context.metaParentKeyInElement = metaParentKeyInElement;
                    context.parentKeyInParent = condContainer.getParentKeyInParent();
                    FndAbstractArray outArr = detailStorage.query(new FndQueryRecord(conditionView));
                    context.conditionContainer = null;
                    context.metaParentKeyInElement = null;
                    context.parentKeyInParent = null;
                    // Only the first row returned by the detail storage is used as the populated
                    // record.
                    if (outArr.size() > 0) {
                        resultView = (FndPersistentView) FndAttributeInternals.internalGet(outArr, 0);
                    }
                }
                else {
                    // A temporary array collects the rows, and the first one becomes the result.
                    FndArray resultArr = new FndArray();
                    Container resultContainer = new Container(resultArr);
                    queryDetailView(c, conditionView, condContainer, metaParentKeyInElement,
                                    condContainer.getParentKeyInParent(), resultContainer);
                    if (resultContainer.size() > 0) {
                        resultView = resultContainer.get(0);
                    }
                }

                if (resultView == null) {
                    //  The detail was not found !!
                    throw new SystemException(Texts.FNDPOPULATENOTFOUND,
                                              conditionView.getName(),
                                              util.getPrimaryKeyImage(conditionView));
                }
            }
            finally {
                if (clearPopulateMode) {
                    context.populateMode = false;
                    if (log.debug) {
                        log.debug("   populateMode = false (after call to queryDetailView)");
                    }
                }
            }
        }

        //  Check parent keys of the result against the condition
        util.checkParentKeys(conditionView, resultView);

        // Identity is copied after checkParentKeys so the result replaces the condition record in
        // the caller's tree.
        FndRecordInternals.setIdentity(
                resultView,
                FndRecordInternals.getIdentity(conditionView));

        return resultView;
    }

    /**
     * Walks the condition's and the result's details side by side, relying on both being instances
     * of the same view class with details in the same order. The loop stops at the shorter of the
     * two iterators.
     */
    private void populateExcludedCompoundAttributes(
            FndConnection c,
            FndPersistentView conditionView,
            FndPersistentView resultView)
            throws IfsException {
        if (log.debug) {
            log.debug("conditionView=&1", new Object[]{conditionView.getName()});
        }

        FndAttribute.Iterator condDetails = conditionView.details();
        FndAttribute.Iterator resultDetails = resultView.details();
        while (condDetails.hasNext() && resultDetails.hasNext()) {
            FndCompoundAttribute condAttr =
                    (FndCompoundAttribute) condDetails.next();
            FndCompoundAttribute resultAttr =
                    (FndCompoundAttribute) resultDetails.next();

            // Only details that exist, are set and are excluded are handled here, because the base
            // query does not fetch excluded attributes.
            if (condAttr.exist() && condAttr.isSet()
                && condAttr.isExcluded() == true) {
                // For all detail views with exclusion flag set
                boolean clearDirtyPopulateMode = false;
                try {
                    // A dirty excluded detail may contain NEW records, so all filters are applied
                    // while it is populated.
                    if (context.dirtyPopulateMode == false && condAttr.isDirty()) {
                        context.dirtyPopulateMode = true;
                        clearDirtyPopulateMode = true;
                        if (log.debug) {
                            log.debug("   dirtyPopulateMode = true (before dirty attribute &1)",
                                      new Object[]{condAttr.getMeta().getFullName()});
                        }
                    }

                    if (condAttr.isVector()) {
                        // Detail is an array
                        FndAbstractArray condArr = (FndAbstractArray) condAttr;
                        FndAbstractArray resultArr = (FndAbstractArray) resultAttr;
                        // Each condition element is populated on its own and appended to the
                        // result array in the same order.
                        int arrSize = condArr.size();
                        for (int i = 0; i < arrSize; i++) {
                            FndPersistentView condDetail =
                                    (FndPersistentView) FndAttributeInternals.internalGet(condArr, i);
                            FndPersistentView resultDetail =
                                    populate(c, condDetail, resultAttr);

                            FndAttributeInternals.internalAdd(resultArr, resultDetail);
                        }
                    }
                    else {
                        // Detail is an aggregate
                        FndAbstractAggregate condAggr = (FndAbstractAggregate) condAttr;
                        // An aggregate holds one record, which is populated and put into the
                        // result aggregate.
                        FndAbstractAggregate resultAggr = (FndAbstractAggregate) resultAttr;
                        FndPersistentView condDetail =
                                (FndPersistentView) FndAttributeInternals.internalGetRecord(condAggr);
                        FndPersistentView resultDetail =
                                populate(c, condDetail, resultAttr);

                        FndAttributeInternals.internalSetRecord(resultAggr, resultDetail);
                    }
                }
                finally {
                    if (clearDirtyPopulateMode) {
                        context.dirtyPopulateMode = false;
                        if (log.debug) {
                            log.debug("   dirtyPopulateMode = false (after dirty attribute &1)",
                                      new Object[]{condAttr.getMeta().getFullName()});
                        }
                    }
                }
            }
        }
    }

    /**
     * Pairs attributes by index up to the smaller attribute count. It copies set values,
     * non-existence and the result category. An attribute that is not set keeps the target's
     * value.
     */
    private void copySimpleAttributes(
            FndPersistentView fromView,
            FndPersistentView toView) {
        int count = Math.min(fromView.getAttributeCount(),
                             toView.getAttributeCount());
        for (int i = 0; i < count; i++) {
            FndAttribute from = fromView.getAttribute(i);
            FndAttribute to = toView.getAttribute(i);
            if (from.isSet()) {
                FndAttributeInternals.internalSetValue(to, FndAttributeInternals.internalGetValue(from));
            }
            if (!from.exist()) {
                to.setNonExistent();
            }
            // The result category is copied for every attribute, whether set or not.
            to.include(from.getResultCategory());
        }
    }

    /**
     * The top-level call prepares and validates the whole tree once. Nested calls, made by
     * importCompoundAttributes through a detail's import storage, skip this and save directly. The
     * entity state value, when present, is passed as the target state.
     */
    @Override
    public void importEntity(FndBaseEntityView view)
            throws IfsException {
        try {
            beforeCall();

            if (log.trace) {
                log.trace("view=&1, contextCreator=&2",
                          new Object[]{view.getName(), String.valueOf(contextCreator)});
            }

            if (contextCreator) {
                // importMode is stored on the shared Context, so every nested save in this call
                // chain imports its details.
                context.importMode = true;
                prepareForImport(view);
                view.validate(false);
                view.abortIfInvalid();
            }

            FndEntityState state = view.entityState();
            save(null, view, util.isIndependentEntity(view),
                 state == null ? null : state.getStateValue());
        }
        finally {
            afterCall();
        }
    }

    /**
     * Turns a record tree into one to be inserted. Each record becomes NEW and importing, drops
     * objId and objVersion so New__ assigns fresh ones, has its persistent set simple attributes
     * marked dirty and update-allowed, and recurses into its existing persistent details.
     */
    private void prepareForImport(FndPersistentView view)
            throws SystemException {
        view.setState(FndRecordState.NEW_RECORD, false);
        FndRecordInternals.setImporting(view, true);

        if (view instanceof FndLUEntityView) {
            FndLUEntityView entity = (FndLUEntityView) view;
            entity.objId.setNonExistent();
            entity.objVersion.setNonExistent();
        }
        else if (view instanceof FndEntityView) {
            FndEntityView entity = (FndEntityView) view;
            entity.objVersion.setNonExistent();
        }

        int count = view.getAttributeCount();
        // Mark all simple attributes as dirty and update allowed
        for (int i = 0; i < count; i++) {
            FndAttribute attr = view.getAttribute(i);
            // Only existent, set, persistent non-compound attributes are sent to the database, so
            // only these are marked.
            if (attr.exist() && !attr.isCompound() && attr.isSet() && attr.getMeta().isPersistent()) {
                attr.setDirty(true);
                attr.setUpdateAllowed(true);
            }
        }

        // Mark persistent compound attributes as dirty and update allowed
        FndCompoundAttribute.Iterator details = view.persistentDetails();
        while (details.hasNext()) {
            FndCompoundAttribute attr = details.next();
            if (!attr.exist()) {
                continue;
            }
            // The container is marked dirty as well, so importCompoundAttributes visits it.
            attr.setDirty(true);
            attr.setUpdateAllowed(true);
            boolean importAllowed = true;
            if (attr.isVector()) {
                FndAbstractArray arr = (FndAbstractArray) attr;
                int arrSize = arr.size();
                for (int j = 0; j < arrSize; j++) {
                    FndPersistentView detail =
                            (FndPersistentView) FndAttributeInternals.internalGet(arr, j);
                    if (importAllowed) {
                        prepareForImport(detail);
                    }
                    else {
                        // Record not in query state is not allowed
                        if (detail.getState() != FndRecordState.QUERY_RECORD) {
                            importNotAllowed(detail);
                        }
                    }
                }
            }
            else {
                // A null aggregate has no record to prepare.
                if (attr.isNull()) {
                    continue;
                }

                FndAbstractAggregate aggr = (FndAbstractAggregate) attr;
                FndPersistentView detail =
                        (FndPersistentView) FndAttributeInternals.internalGetRecord(aggr);
                if (detail == null) {
                    continue;
                }
                if (importAllowed) {
                    prepareForImport(detail);
                }
                else {
                    // Record not in query state is not allowed
                    if (detail.getState() != FndRecordState.QUERY_RECORD) {
                        importNotAllowed(detail);
                    }
                }
            }
        }
    }


    /**
     * Always throws IMPORTNOTALLOWED naming the detail.
     */
    private void importNotAllowed(FndPersistentView detail)
            throws SystemException {
        throw new SystemException(Texts.IMPORTNOTALLOWED, detail.getName());
    }

    /**
     * Same as save with no target state.
     */
    @Override
    public void save(FndBaseEntityView view)
            throws IfsException {
        save(view, null);
    }

    /**
     * The top-level call marks cascade-deleted subtrees as removed and validates the whole tree
     * before anything is written. Nested calls skip straight to the recursive save.
     */
    @Override
    public void save(FndBaseEntityView view, FndEntityState.Enum targetState)
            throws IfsException {
        try {
            beforeCall();

            if (log.trace) {
                log.trace("view=&1, contextCreator=&2",
                          new Object[]{view.getName(), String.valueOf(contextCreator)});
            }

            if (contextCreator) {
                markRecordsToRemove(view, false);
                view.validate(false);
                view.abortIfInvalid();
            }

            save(null, view, util.isIndependentEntity(view), null);
        }
        finally {
            afterCall();
        }
    }

    /**
     * Delegates to a new FndSqlBatchProcessor built with this storage, the util helper and the
     * logger, inside the usual beforeCall and afterCall bracket.
     */
    @Override
    public void batchSave(FndBaseEntityView value, FndBaseEntityView condition,
                          FndEntityState.Enum targetState)
            throws IfsException {
        try {
            beforeCall();
            if (log.trace) {
                log.trace("value=&1 condition=&2 targetState=&3",
                          new Object[]{value.getName(), condition.getName(),
                                       String.valueOf(targetState)});
            }
            FndSqlBatchProcessor batch
                    = new FndSqlBatchProcessor(this, util, log);
            batch.batchSave(value, condition, null);
        }
        finally {
            afterCall();
        }
    }

    /**
     * Recursively marks every cascade-delete detail under a REMOVED record as REMOVED. Example: a
     * removed master whose dirty lines array is cascade-delete gets every line marked REMOVED, and
     * each line's own cascade-delete details are marked in turn.
     */
    void markRecordsToRemove(
            FndPersistentView view,
            boolean setRemoved) {
        // state is re-read after a change so that setRemovedOnDetails below sees the new REMOVED
        // state.
        FndRecordState state = view.getState();
        // Mark subtree of a removed master as removed records
        if (setRemoved && state != FndRecordState.REMOVED_RECORD) {
            view.setState(FndRecordState.REMOVED_RECORD, false);
            state = view.getState();
            if (log.debug) {
                log.debug("Changing state to REMOVED_RECORD on &1",
                          new Object[]{view.getName()});
            }
        }

        FndCompoundAttribute.Iterator details = view.persistentDetails();
        while (details.hasNext()) {
            FndCompoundAttribute attr = details.next();
            // Include exist and dirty flag!!
            if (!(attr.exist() && attr.isDirty())) {
                continue;
            }

            // Details are forced to REMOVED only when this record is removed and the container
            // deletes on cascade; otherwise they keep their own state and are just traversed.
            boolean setRemovedOnDetails = attr.cascadeDelete()
                                          && state
                                          == FndRecordState.REMOVED_RECORD;

            if (attr.isVector()) {
                FndAbstractArray arr = (FndAbstractArray) attr;
                int arrSize = arr.size();
                for (int j = 0; j < arrSize; j++) {
                    FndPersistentView detail =
                            (FndPersistentView) FndAttributeInternals.internalGet(arr, j);
                    // If this view was removed all detail attributes marked
                    // as REMOVED including children recursively
                    markRecordsToRemove(detail, setRemovedOnDetails);
                }
            }
            else {
                if (attr.isNull()) {
                    continue;
                }

                FndAbstractAggregate aggr = (FndAbstractAggregate) attr;
                FndPersistentView detail =
                        (FndPersistentView) FndAttributeInternals.internalGetRecord(aggr);
                if (detail != null) {
                    // If this view was removed all detail attributes marked
                    // as REMOVED including children recursively
                    markRecordsToRemove(detail, setRemovedOnDetails);
                }
            }
        }
    }


    /**
     * Non-LU views return without any database work. For LU views, missing installation raises
     * PREPARENOTINST, and prepare then runs New__ with the PREPARE action on the tree.
     */
    @Override
    public void getDefaults(FndBaseEntityView view)
            throws IfsException {

        if (!(view instanceof FndLUEntityView)) {
            return;
        }
        try {
            beforeCall();

            if (log.trace) {
                log.trace("view=&1, contextCreator=&2",
                          new Object[]{view.getName(), String.valueOf(contextCreator)});
            }

            FndConnection c = context.getConnection(view);
            if (!FndStorageInstallationCache.isTableInstalled(view, c)) {
                throw new SystemException(Texts.PREPARENOTINST, view.getName());
            }
            prepare(c, view, util.isIndependentEntity(view));
        }
        finally {
            afterCall();
        }
    }

    /**
     * Core recursive save: copy parent keys, save independent details (or gather them for later
     * removal), write this record, drop unreferenced independent details, push new keys up to the
     * parent, then save dependent details. Afterwards the record is in QUERY state and no longer
     * importing.
     */
    void save(
            FndConnection c,
            FndPersistentView view,
            boolean independent,
            FndEntityState.Enum targetState)
            throws IfsException {
        if (log.debug) {
            log.debug("connection=&1 view=&2 independent=&3",
                      new Object[]{String.valueOf(c),
                                   view.getName(),
                                   String.valueOf(independent)});
        }

        // Entity views always use the Context's shared connection, because top-level callers pass
        // c as null.
        if (view instanceof FndBaseEntityView) {
            c = context.getConnection((FndBaseEntityView) view);
        }

        FndRecordState state = view.getState();
        FndBaseEntityView entity =
                (view instanceof FndBaseEntityView) ?
                        (FndBaseEntityView) view : null;
        FndLUEntityView luView =
                (view instanceof FndLUEntityView) ?
                        (FndLUEntityView) view : null;

        FndCompoundAttribute container = view.getContainer();
        // A reference-to-reference container that is not a generic aggregate takes part in neither
        // parent key copy below.
        boolean refToRef =
                util.isReferenceToReferenceRelationship(container)
                && !(container instanceof FndGenericAggregate);
        // If parent key changed it must be copied on independent details
        if (container != null
            && container.exist() && container.isDirty() && !refToRef) {
            // Dependent details always receive the parent key. Independent details receive it only
            // when they are NEW.
            if (!independent || state == FndRecordState.NEW_RECORD) {
                util.copyParentKeyFromParent(view);
            }
        }

        // First save independent details and keep details for removal if not cascade delete
        List detailsToRemove = null;
        // In import mode independent details are imported; otherwise removed independent details
        // of a removed record may be returned to be deleted after this record.
        if (context.importMode) {
            importCompoundAttributes(c, view, true);
        }
        else {
            detailsToRemove = saveCompoundAttributes(c, view, true);
        }

        // Save actual view
        boolean savedInDb = false;
        if (view.isPersistent()) {
            // Persistent views handled here are expected to be LU entity views, because the PL/SQL
            // calls need objId and objVersion.
            assert luView != null;
            // This record is removed before its gathered independent details, and the record is
            // cleared afterwards.
            if (state == FndRecordState.REMOVED_RECORD) {
                checkReadOnlyView(view);
                removeLUView(c, luView);
                if (detailsToRemove != null) {
                    removeIndependentDetails(c, detailsToRemove);
                }
                view.clear();
                savedInDb = true;
            }
            else if (state == FndRecordState.NEW_RECORD) {
                checkReadOnlyView(view);
                // After insert, update-allowed flags go back to their meta values, because import
                // marks attributes update-allowed.
                plsqlNew(c, luView, "DO");
                savedInDb = true;
                resetUpdateAllowedFlags(view);
            }
            else if (state == FndRecordState.MODIFIED_RECORD && view.isDirty()) {
                checkReadOnlyView(view);
                plsqlModify(c, luView);
                savedInDb = true;
            }
        }

        // Remove not referred independent details now that what they might refer have been removed
        clearNotReferredIndependentDetails(view);

        // Copy new parent key to independent details if independent
        if (independent && !refToRef && savedInDb) {
            // Runs only after a database write, so keys assigned by the PL/SQL call reach the
            // parent of an independent record.
            util.copyParentKeyToParent(view);
        }

        // Then save dependent details
        if (context.importMode) {
            importCompoundAttributes(c, view, false);
        }
        else {
            saveCompoundAttributes(c, view, false);
        }

        // Reached for every record in the tree, including removed ones, which have already been
        // cleared.
        view.setState(FndRecordState.QUERY_RECORD);
        FndRecordInternals.setImporting(view, false);
    }

    /**
     * Throws SAVEREADONLY for views whose meta is read-only and for advanced query views. All
     * other views return.
     */
    private void checkReadOnlyView (FndPersistentView view) throws SystemException {
        if (!view.getMeta().isReadOnly() && !(view instanceof FndAdvancedQueryView)) {
            return;
        }
        throw new SystemException(Texts.SAVEREADONLY, view.getName());
    }

    /**
     * Resets update-allowed to the meta default on existent persistent simple attributes whose
     * flag differs from it.
     */
    private void resetUpdateAllowedFlags(FndPersistentView view) {
        int count = view.getAttributeCount();
        for (int i = 0; i < count; i++) {
            FndAttribute attr = view.getAttribute(i);
            FndAttributeMeta meta = attr.getMeta();
            if (attr.exist() &&
                !attr.isCompound() &&
                meta.isPersistent() &&
                attr.isUpdateAllowed() != meta.isUpdateAllowed()) {
                attr.setUpdateAllowed(meta.isUpdateAllowed());
            }
        }
    }

    /**
     * Mirrors save for defaults. Independent details are prepared first, then a defaulting, NEW,
     * persistent record gets New__ with PREPARE, then dependent details. Finally the defaulting
     * flag is switched off.
     */
    private void prepare(
            FndConnection c,
            FndPersistentView view,
            boolean independent)
            throws IfsException {
        assert view instanceof FndLUEntityView;
        if (log.debug) {
            log.debug("connection=&1 view=&2 independent=&3",
                      new Object[]{c.toString(),
                                   view.getName(),
                                   String.valueOf(independent)});
        }

        FndRecordState state = view.getState();
        FndLUEntityView luView = (FndLUEntityView) view;

        FndCompoundAttribute container = view.getContainer();
        boolean refToRef = util.isReferenceToReferenceRelationship(container);
        // If parent key changed it must be copied on independent details
        if (container != null
            && container.exist() && container.isDirty() && !refToRef) {
            // Same parent key rule as in save: always for dependent details, only for NEW
            // independent ones.
            if (!independent || state == FndRecordState.NEW_RECORD) {
                util.copyParentKeyFromParent(view);
            }
        }

        // First prepare independent details
        prepareCompoundAttributes(c, view, true);

        // Prepare actual view
        if (view.isDefaulting() && state == FndRecordState.NEW_RECORD && view.isPersistent()) {
            plsqlNew(c, luView, "PREPARE");
            // Every set simple attribute is marked dirty after PREPARE, so a later save sends the
            // defaults returned by the database.
            int attrCount = luView.getAttributeCount();
            for (int i = 0; i < attrCount; i++) {
                FndAttribute attr = luView.getAttribute(i);
                if (attr.isCompound() || attr.isSet() == false) {
                    continue;
                }
                attr.setDirty();
            }
        }

        // Copy new parent key to independent details if independent
        if (independent && !refToRef) {
            // Unlike save, the parent key is pushed up here without any database write having
            // taken place.
            util.copyParentKeyToParent(view);
        }

        // Then prepare dependent details
        prepareCompoundAttributes(c, view, false);

        // Reset defaulting flag
        view.defaulting(false);
    }

    /**
     * For each existing detail, LU records are routed to the detail's prepare storage when the
     * container has one, otherwise to a recursive prepare. Details whose table is not installed
     * are marked, and in that case aggregates are also nulled and made clean.
     */
    private void prepareCompoundAttributes(
            FndConnection c,
            FndPersistentView view,
            boolean independent)
            throws IfsException {
        FndCompoundAttribute.Iterator details =
                independent ?
                        view.persistentIndependentDetails() :
                        view.persistentDependentDetails();
        while (details.hasNext()) {
            FndCompoundAttribute attr = details.next();

            // For detail not belonging to installed LUs
            FndRecordMeta metaElem = attr.getCompoundMeta().getElement();
            // The check runs on the element meta before existence, so not-installed details are
            // marked even when absent.
            if (metaElem != null && !FndStorageInstallationCache.isTableInstalled(metaElem, c)) {
                util.markNotInstalledCompoundAttribute(attr, metaElem, "prepare");
                if (attr instanceof FndAbstractAggregate) {
                    attr.setNull();
                    attr.setDirty(false);
                }
                continue;
            }

            if (!(attr.exist())) {
                continue;
            }
            FndPrepareStorage detailStorage =
                    (attr instanceof FndPrepareStorage) ?
                            (FndPrepareStorage) attr : null;

            if (attr.isVector()) {
                FndAbstractArray arr = (FndAbstractArray) attr;
                int arrSize = arr.size();
                for (int i = 0; i < arrSize; i++) {
                    FndPersistentView detail =
                            (FndPersistentView) FndAttributeInternals.internalGet(arr, i);
                    // Non-LU elements are left untouched because prepare handles only LU entity
                    // views.
                    if (detail instanceof FndLUEntityView) {
                        if (!FndStorageInstallationCache.isTableInstalled(detail, c)) {
                            util.markNotInstalledCompoundAttribute(arr, detail, "prepare");
                        }
                        else if (detailStorage != null) {
                            detailStorage.getDefaults((FndLUEntityView) detail);
                        }
                        else {
                            prepare(c, detail, independent);
                        }
                    }
                }
            }
            else {
                FndAbstractAggregate aggr = (FndAbstractAggregate) attr;
                FndPersistentView detail =
                        (FndPersistentView) FndAttributeInternals.internalGetRecord(aggr);
                if (detail instanceof FndLUEntityView) {
                    if (!FndStorageInstallationCache.isTableInstalled(detail, c)) {
                        util.markNotInstalledCompoundAttribute(aggr, detail, "prepare");
                    }
                    else if (detailStorage != null) {
                        detailStorage.getDefaults((FndLUEntityView) detail);
                    }
                    else {
                        prepare(c, detail, independent);
                    }
                }
            }
        }
    }

    /**
     * Re-copies the parent key into each existing independent detail and drops the detail when the
     * copy changed or nulled its key. Array elements are removed in place, and aggregates become
     * non-existent.
     */
    private void clearNotReferredIndependentDetails(FndPersistentView view)
            throws IfsException {
        FndCompoundAttribute.Iterator details =
                view.persistentIndependentDetails();
        while (details.hasNext()) {
            FndCompoundAttribute attr = details.next();
            if (!(attr.exist())) {
                continue;
            }

            // Result codes from copyParentKeyFromParent(): 1 and 2 drop the detail, 3 keeps it
            if (attr.isVector()) {
                FndAbstractArray arr = (FndAbstractArray) attr;
                int arrSize = arr.size();
                // The index advances only when an element is kept, because removal shifts later
                // elements down. Example: for [a,b,c] with b dropped, j stays 1 and next reads c.
                for (int j = 0; j < arrSize; /* j++ */) {
                    FndPersistentView detail =
                            (FndPersistentView) FndAttributeInternals.internalGet(arr, j);
                    switch (util.copyParentKeyFromParent(detail)) {
                        case FndSqlStorageUtil.DEST_MODIFIED :
                        case FndSqlStorageUtil.DEST_MODIFIED_TO_NULL :
                            FndAttributeInternals.internalRemove(arr, j);
                            arrSize = arr.size();
                            break;
                        case FndSqlStorageUtil.DEST_UNMODIFIED :
                            j++;
                            break;
                    }
                }
            }
            else {
                if (attr.isNull()) {
                    // If attr is already an attribute with null, we are done
                    continue;
                }

                FndAbstractAggregate aggr = (FndAbstractAggregate) attr;
                FndPersistentView detail =
                        (FndPersistentView) FndAttributeInternals.internalGetRecord(aggr);
                if (detail == null) {
                    continue;
                }
                switch (util.copyParentKeyFromParent(detail)) {
                    case FndSqlStorageUtil.DEST_MODIFIED :
                    case FndSqlStorageUtil.DEST_MODIFIED_TO_NULL :
                        aggr.setNonExistent();
                        break;
                }
            }
        }
    }

    /**
     * Collects the existent dirty details of one kind (independent or dependent), handles removals
     * backwards, then saves modified and new records forwards. It returns the removed details of a
     * removed record whose container is not cascade-delete; those are kept for
     * removeIndependentDetails, and the result is null otherwise.
     */
    private List saveCompoundAttributes(
            FndConnection c,
            FndPersistentView view,
            boolean independent)
            throws IfsException {
        // Gathering happens only for independent details of a REMOVED record, so the record's own
        // removal can come before theirs.
        boolean gatherDetailsToRemove =
                independent && view.getState() == FndRecordState.REMOVED_RECORD;
        List<FndPersistentView> detailsToRemove =
                gatherDetailsToRemove ?
                        new ArrayList<FndPersistentView>() :
                        null;
        List<FndCompoundAttribute> attrToSave = null;

        // Get all dirty compound attributes
        {
            FndCompoundAttribute.Iterator details =
                    independent ?
                            view.persistentIndependentDetails() :
                            view.persistentDependentDetails();
            while (details.hasNext()) {
                FndCompoundAttribute attr =
                        details.next();
                // Include exist and dirty flag!!
                if (attr.exist() && attr.isDirty()) {
                    if (attrToSave == null) {
                        attrToSave = new ArrayList<FndCompoundAttribute>();
                    }
                    attrToSave.add(attr);
                }
            }
        }
        int attrToSaveSize = (attrToSave == null) ? 0 : attrToSave.size();

        // Remove
        for (int i = attrToSaveSize - 1; i >= 0; i--) {
            FndCompoundAttribute attr = attrToSave.get(i);
            FndSaveStorage detailStorage =
                    (attr instanceof FndSaveStorage) ?
                            (FndSaveStorage) attr : null;
            if (attr.isVector()) {
                FndAbstractArray arr = (FndAbstractArray) attr;
                int arrSize = arr.size();
                for (int j = 0; j < arrSize; /* j++ */) {
                    FndPersistentView detail =
                            (FndPersistentView) FndAttributeInternals.internalGet(arr, j);
                    FndRecordState state = detail.getState();
                    if (state == FndRecordState.REMOVED_RECORD) {
                        // A gathered detail is not saved here; it is still taken out of the array
                        // below.
                        if (gatherDetailsToRemove && !attr.cascadeDelete()) {
                            detailsToRemove.add(detail);
                        }
                        else {
                            // If the attribute has an adapter, that adapter should be used
                            // regardless if the attribute is independent or dependent.
                            if (detailStorage != null &&
                                detail instanceof FndBaseEntityView) {
                                detailStorage.save((FndBaseEntityView) detail);
                            }
                            else {
                                save(c, detail, independent, null);
                            }
                        }
                        // Removed elements are taken out of the array whether saved or gathered,
                        // so j stays put and arrSize is re-read.
                        FndAttributeInternals.internalRemove(arr, j);
                        arrSize = arr.size();
                    }
                    else {
                        j++;
                    }
                }
            }
            else {
                FndAbstractAggregate aggr = (FndAbstractAggregate) attr;
                FndPersistentView detail =
                        (FndPersistentView) FndAttributeInternals.internalGetRecord(aggr);
                if (detail != null) {
                    FndRecordState state = detail.getState();
                    if (state == FndRecordState.REMOVED_RECORD) {
                        if (gatherDetailsToRemove && !attr.cascadeDelete()) {
                            detailsToRemove.add(detail);
                        }
                        else {
                            // If the attribute has an adapter, that adapter should be used
                            // regardless if the attribute is independent or dependent.
                            if (detailStorage != null &&
                                detail instanceof FndBaseEntityView) {
                                detailStorage.save((FndBaseEntityView) detail);
                                // A removed aggregate record becomes non-existent once saved. A
                                // gathered one is made non-existent later by
                                // removeIndependentDetails.
                                aggr.setNonExistent();
                            }
                            else {
                                save(c, detail, independent, null);
                                aggr.setNonExistent();
                            }
                        }
                    }
                }
            }
        }

        // Add (in state order)
        for (int i = 0; i < attrToSaveSize; i++) {
            FndCompoundAttribute attr = attrToSave.get(i);
            FndSaveStorage detailStorage =
                    (attr instanceof FndSaveStorage) ?
                            (FndSaveStorage) attr : null;
            if (attr.isVector()) {
                FndAbstractArray arr = (FndAbstractArray) attr;
                int arrSize = arr.size();
                // Add in state order. Note: First state must be processed before this method is called
                for (int states = 1; states < DIRTY_STATES.length; states++) {
                    for (int j = 0; j < arrSize; j++) {
                        FndPersistentView detail =
                                (FndPersistentView) FndAttributeInternals.internalGet(arr, j);
                        FndRecordState state = detail.getState();
                        if (state == DIRTY_STATES[states]) {
                            // If the attribute has an adapter, that adapter should be used
                            // regardless if the attribute is independent or dependent.
                            if (detailStorage != null &&
                                detail instanceof FndBaseEntityView) {
                                detailStorage.save((FndBaseEntityView) detail);
                            }
                            else {
                                save(c, detail, independent, null);
                            }
                        }
                    }
                }
            }
            else {
                FndAbstractAggregate aggr = (FndAbstractAggregate) attr;
                FndPersistentView detail =
                        (FndPersistentView) FndAttributeInternals.internalGetRecord(aggr);
                if (detail != null) {
                    FndRecordState state = detail.getState();
                    // Removed aggregate records were handled in the first pass, so only NEW and
                    // MODIFIED records are saved here.
                    if (state == FndRecordState.NEW_RECORD
                        || state == FndRecordState.MODIFIED_RECORD) {
                        // If the attribute has an adapter, that adapter should be used
                        // regardless if the attribute is independent or dependent.
                        if (detailStorage != null &&
                            detail instanceof FndBaseEntityView) {
                            detailStorage.save((FndBaseEntityView) detail);
                        }
                        else {
                            save(c, detail, independent, null);
                        }
                    }
                }
            }
        }

        // Return details to remove (only possible if independent==true)
        return detailsToRemove;
    }

    /**
     * Imports only NEW records among the existent dirty details, through the container's import
     * storage when it has one, else through the recursive save in import mode. Records in other
     * states are skipped.
     */
    private void importCompoundAttributes(
            FndConnection c,
            FndPersistentView view,
            boolean independent)
            throws IfsException {
        FndCompoundAttribute.Iterator details =
                independent ?
                        view.persistentIndependentDetails() :
                        view.persistentDependentDetails();
        while (details.hasNext()) {
            FndCompoundAttribute attr = details.next();
            // Import only dirty attributes
            if (attr.exist() && attr.isDirty()) {
                FndImportStorage detailStorage =
                        (attr instanceof FndImportStorage) ?
                                (FndImportStorage) attr : null;
                if (attr.isVector()) {
                    FndAbstractArray arr = (FndAbstractArray) attr;
                    int arrSize = arr.size();
                    for (int i = 0; i < arrSize; i++) {
                        FndPersistentView detail =
                                (FndPersistentView) FndAttributeInternals.internalGet(arr, i);
                        FndRecordState state = detail.getState();
                        if (state == FndRecordState.NEW_RECORD) {
                            if (detailStorage != null &&
                                detail instanceof FndBaseEntityView) {
                                detailStorage.importEntity((FndBaseEntityView) detail);
                            }
                            else {
                                save(c, detail, independent, null);
                            }
                        }
                    }
                }
                else {
                    FndAbstractAggregate aggr = (FndAbstractAggregate) attr;
                    FndPersistentView detail =
                            (FndPersistentView) FndAttributeInternals.internalGetRecord(aggr);
                    if (detail != null) {
                        FndRecordState state = detail.getState();
                        if (state == FndRecordState.NEW_RECORD) {
                            if (detailStorage != null &&
                                detail instanceof FndBaseEntityView) {
                                detailStorage.importEntity((FndBaseEntityView) detail);
                            }
                            else {
                                save(c, detail, independent, null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the gathered details backwards. Each one is still REMOVED, so saving it deletes it,
     * either through its container's save storage or through the recursive save as independent.
     */
    private void removeIndependentDetails(
            FndConnection c, List details)
            throws IfsException {
        for (int i = details.size() - 1; i >= 0; i--) {
            FndPersistentView detail =
                    (FndPersistentView) details.get(i);
            FndCompoundAttribute attr = detail.getContainer();
            FndSaveStorage detailStorage =
                    (attr instanceof FndSaveStorage) ?
                            (FndSaveStorage) attr : null;
            if (detailStorage != null &&
                detail instanceof FndBaseEntityView) {
                detailStorage.save((FndBaseEntityView) detail);
            }
            else {
                save(c, detail, true, null);
            }

            // An aggregate whose record was removed becomes non-existent; arrays already lost the
            // element in saveCompoundAttributes.
            if (attr instanceof FndAbstractAggregate) {
                attr.setNonExistent();
            }
        }
    }


    // Removes complete LU tree
    private void removeLUView(FndConnection c, FndLUEntityView view)
            throws IfsException {
        if (log.debug) {
            log.debug("view=&1", new Object[]{view.getName()});
        }

        util.preparePrimaryKey(view, true);

        // Get detail info
        FndLUEntityView r = (FndLUEntityView) view.newInstance();
        prepareGetForRemove(r);
        FndAttributeInternals.internalAssign(r.getPrimaryKey(), view.getPrimaryKey());
        r = (FndLUEntityView) get(r, c);
        // The caller's objVersion replaces the one just read, so the lock checks against the
        // version the caller holds.
        if (!view.objVersion.isNull()) {
            r.objVersion.setValue(view.objVersion);
        }

        // Remove tree
        plsqlLock(c, r);
        removeLUTree(c, r);
    }

    /**
     * Builds a query template that fetches only objId, objVersion, primary and parent keys, and
     * the cascade-delete LU details of each level. Read-only and non-LU elements are skipped, and
     * arrays get one template element so their columns are known.
     */
    private void prepareGetForRemove(FndLUEntityView view)
            throws IfsException {
        view.setNonExistent();
        view.excludeQueryResults();
        view.objId.include();
        view.objVersion.include();
        FndCompoundAttribute.Iterator details = view.persistentCascadeDeleteDetails();
        while (details.hasNext()) {
            FndCompoundAttribute attr = details.next();
            FndRecordMeta elemMeta = attr.getCompoundMeta().getElement();
            if (elemMeta.isReadOnly() || !elemMeta.isLU()) {
                continue;
            }

            attr.include();
            if (attr.isVector()) {
                FndAbstractArray arr = (FndAbstractArray) attr;
                FndLUEntityView elem =
                        (FndLUEntityView) arr.newRecord();
                FndAttributeInternals.internalAdd(arr, elem);
                prepareGetForRemove(elem);
            }
            else if (attr.isCompound()) {
                FndAbstractAggregate agg = (FndAbstractAggregate) attr;
                FndLUEntityView elem = (FndLUEntityView)
                        FndAttributeInternals.internalGetRecord(agg);
                prepareGetForRemove(elem);
            }
        }

        view.getPrimaryKey().include();
        if (view.getParentKey() != null) {
            view.getParentKey().include();
        }
    }

    /**
     * Attributes are walked from the last index down, and each detail is removed before the record
     * itself. Details skipped by the template come back null and are ignored. Aggregate records
     * with no objId or objVersion are not removed.
     */
    private void removeLUTree(FndConnection c, FndLUEntityView view)
            throws IfsException {
        for (int i = view.getAttributeCount() - 1; i >= 0; i--) {
            FndAttribute a = view.getAttribute(i);
            if (!a.isCompound()) {
                continue;
            }

            FndCompoundAttribute attr = (FndCompoundAttribute) a;
            if (attr.isNull()) {
                if (log.debug) {
                    log.debug("Skipped non cascade-delete or read-only detail &1",
                              new Object[]{attr.getName()});
                }
                continue;
            }

            if (attr.isVector()) {
                List records = FndAttributeInternals.getInternalRecords((FndAbstractArray) attr);
                for (Object record : records) {
                    removeLUTree(c, (FndLUEntityView) record);
                }
            }
            else {
                FndLUEntityView detail = (FndLUEntityView)
                        FndAttributeInternals.internalGetRecord((FndAbstractAggregate) attr);
                if (detail.objId.isNull() == false &&
                    detail.objVersion.isNull() == false) {
                    removeLUTree(c, detail);
                }
            }

        }
        plsqlRemove(c, view);
    }

    /**
     * Calls Lock__, or CRUD_Lock with the projection view type parameter, passing INFO out, then
     * OBJID and OBJVERSION in. The INFO text is processed by PlsqlUtil, and objId is looked up
     * first when missing.
     */
    private void plsqlLock(FndConnection c, FndLUEntityView view)
            throws IfsException {
        boolean projection = util.useProjectionStorage(view);
        FndAutoString sql = new FndAutoString(256);
        FndStatement stmt = createStatement(c, view);
        try {
            if (view.objId.isNull()) {
                getObjId(c, view);
            }
            sql.append("{ call ");

            util.appendPlsqlPackageName(view, sql);

            if (projection) {
                // The first three placeholders bind INFO, OBJID and OBJVERSION in the order they
                // are defined below.
                sql.append(".CRUD_Lock(?,?,?," + util.viewTypeProjectionParameter(view) + ") }");
            }
            else {
                sql.append(".Lock__(?,?,?) }");
            }

            stmt.defineOutParameter("INFO", FndSqlType.STRING);
            stmt.defineInParameter(
                    new FndSqlValue("OBJID", view.objId.getValue(), false, false));
            stmt.defineInParameter(
                    new FndSqlValue("OBJVERSION", view.objVersion.getValue(), false, false));
            stmt.prepareCall(sql);
            stmt.execute();

            PlsqlUtil.processInfo(util.getTextOutParameter(stmt, 1));
        }
        finally {
            stmt.close();
        }
    }

    /**
     * Calls Remove__, or CRUD_Delete with the view type parameter, with INFO out, OBJID,
     * OBJVERSION and action DO in. A missing objId is fetched by primary key first.
     */
    private void plsqlRemove(FndConnection c, FndLUEntityView view)
            throws IfsException {
        boolean projection = util.useProjectionStorage(view);
        FndAutoString sql = new FndAutoString(256);
        FndStatement stmt = createStatement(c, view);
        try {
            if (view.objId.isNull()) {
                getObjId(c, view);
            }
            sql.append("{ call ");
            util.appendPlsqlPackageName(view, sql);
            if (projection) {
                sql.append(".CRUD_Delete(?,?,?,?," + util.viewTypeProjectionParameter(view) + ") }");
            }
            else {
                sql.append(".Remove__(?,?,?,?) }");
            }
            stmt.defineOutParameter("INFO", FndSqlType.STRING);
            stmt.defineInParameter(
                    new FndSqlValue("OBJID", view.objId.getValue(), false, false));
            stmt.defineInParameter(
                    new FndSqlValue("OBJVERSION", view.objVersion.getValue(), false, false));
            stmt.defineInParameter(new FndSqlValue("ACTION", "DO", false, false));
            stmt.prepareCall(sql);
            stmt.execute();

            PlsqlUtil.processInfo(util.getTextOutParameter(stmt, 1));
        }
        finally {
            stmt.close();
        }
    }

    /**
     * Sends every non-null, non-long attribute in an attribute string to New__ or CRUD_Create with
     * the given action, and writes the returned attribute string back into the record. Only for DO
     * are objId and objVersion stored, LOBs written and custom fields saved. ValidationException
     * and DatabaseException are passed to util.addInfo with the view.
     */
    private void plsqlNew(
            FndConnection c,
            FndLUEntityView view,
            String action)
            throws IfsException {
        FndAutoString sql = new FndAutoString(256);
        AttributeString attrString = new AttributeString();
        AttributeString cfAttrString = null;
        FndStatement stmt;
        boolean projection = util.useProjectionStorage(view);

        try {
            stmt = createStatement(c, view);
            try {
                int count = view.getAttributeCount();
                for (int i = 0; i < count; i++) {
                    FndAttribute attr = view.getAttribute(i);
                    // Long attributes are left out of the attribute string; for DO they are
                    // written afterwards by updateLuLobs.
                    if (attr.isNull() || attr.isLong()) {
                        continue;
                    }
                    // Without projection storage, custom fields go to a separate string saved by
                    // Cf_Modify__; with projection they travel in the main string.
                    if (!projection && attr.getMeta().isCustomField()) {
                        if (cfAttrString == null) {
                            cfAttrString = new AttributeString();
                        }
                        util.appendToAttributeString(cfAttrString, attr);
                    }
                    else {
                        util.appendToAttributeString(attrString, attr);
                    }
                }

                sql.append("{ call ");

                util.appendPlsqlPackageName(view, sql);
                if (projection) {
                    sql.append(".CRUD_Create(?,?,?,?,?," + util.viewTypeProjectionParameter(view) + ") }");
                }
                else {
                    sql.append(".New__(?,?,?,?,?) }");
                }
                // Parameter order is INFO, OBJID and OBJVERSION out, ATTR in/out, then ACTION in,
                // which fixes out parameter indexes 1 to 4 used below.
                stmt.defineOutParameter("INFO", FndSqlType.STRING);
                stmt.defineOutParameter("OBJID", FndSqlType.STRING);
                stmt.defineOutParameter("OBJVERSION", FndSqlType.STRING);
                stmt.defineInOutParameter(
                        new FndSqlValue("ATTR", attrString.toString(), false, false));
                stmt.defineInParameter(new FndSqlValue("ACTION", action, false, false));
                stmt.prepareCall(sql);
                stmt.execute();

                // Process result from plsql procedure
                PlsqlUtil.processInfo(util.getTextOutParameter(stmt, 1));
                if ("DO".equals(action)) {
                    view.objId.setValue(util.getTextOutParameter(stmt, 2));
                    view.objVersion.setValue(util.getTextOutParameter(stmt, 3));
                }
                // Parameter 4 is the returned attribute string; this runs for PREPARE as well,
                // which is how defaults reach the record.
                util.convertAttributeStringToRecord(view, util.getTextOutParameter(stmt, 4), c);
                if ("DO".equals(action)) {
                    util.updateLuLobs(c, view);
                    if (cfAttrString != null) {
                        plsqlSaveCustomFields(c, view, attrString, cfAttrString);
                    }
                }
            }
            finally {
                stmt.close();
            }
        }
        catch (ValidationException e) {
            util.addInfo(e, view);
        }
        catch (DatabaseException e) {
            util.addInfo(e, view);
        }
    }

    /**
     * Sends only dirty, non-long attributes to Modify__ or CRUD_Update with OBJID in and
     * OBJVERSION in/out, then stores the new version and writes back the returned attributes. LOBs
     * and custom fields are written after that.
     */
    private void plsqlModify(
            FndConnection c,
            FndLUEntityView view)
            throws IfsException {
        FndAutoString sql = new FndAutoString(256);
        AttributeString attrString = new AttributeString();
        AttributeString cfAttrString = null;
        FndStatement stmt;
        boolean projection = util.useProjectionStorage(view);

        try {
            stmt = createStatement(c, view);
            try {
                // A missing objId is looked up by primary key; afterwards both objId and
                // objVersion must hold values or NOOBJID or NOOBJVERSION is raised.
                if (view.objId.isNull()) {
                    getObjId(c, view);
                }
                view.objId.checkValuePresent(Texts.NOOBJID);
                view.objVersion.checkValuePresent(Texts.NOOBJVERSION);
                int count = view.getAttributeCount();
                for (int i = 0; i < count; i++) {
                    FndAttribute attr = view.getAttribute(i);
                    if (attr.isDirty() == false || attr.isLong()) {
                        continue;
                    }
                    if (!projection && attr.getMeta().isCustomField()) {
                        if (cfAttrString == null) {
                            cfAttrString = new AttributeString();
                        }
                        util.appendToAttributeString(cfAttrString, attr);
                    }
                    else {
                        util.appendToAttributeString(attrString, attr);
                    }
                }
                sql.append("{ call ");
                util.appendPlsqlPackageName(view, sql);
                if (projection) {
                    sql.append(".CRUD_Update(?,?,?,?,?," + util.viewTypeProjectionParameter(view) + ") }");
                }
                else {
                    sql.append(".Modify__(?,?,?,?,?) }");
                }

                stmt.defineOutParameter("INFO", FndSqlType.STRING);
                stmt.defineInParameter(
                        new FndSqlValue("OBJID", view.objId.getValue(), false, false));
                stmt.defineInOutParameter(
                        new FndSqlValue("OBJVERSION",
                                        view.objVersion.getValue(),
                                        false,
                                        false));
                stmt.defineInOutParameter(
                        new FndSqlValue("ATTR", attrString.toString(), false, false));
                stmt.defineInParameter(new FndSqlValue("ACTION", "DO", false, false));
                stmt.prepareCall(sql);
                stmt.execute();
                // Process result from plsql procedure
                PlsqlUtil.processInfo(util.getTextOutParameter(stmt, 1));
                // Out parameter 3 is the OBJVERSION in/out value after the update, needed by any
                // later modify of the same record.
                view.objVersion.setValue(util.getTextOutParameter(stmt, 3));
                util.convertAttributeStringToRecord(view, util.getTextOutParameter(stmt, 4), c);

                util.updateLuLobs(c, view);
                if (cfAttrString != null) {
                    plsqlSaveCustomFields(c, view, attrString, cfAttrString);
                }
            }
            finally {
                stmt.close();
            }
        }
        catch (ValidationException e) {
            util.addInfo(e, view);
        }
        catch (DatabaseException e) {
            util.addInfo(e, view);
        }
    }

    /**
     * Calls Cf_Modify__ in the package named by the current custom field provider, with INFO out,
     * OBJID, CF_ATTR in/out, ATTR and action DO. The returned custom field string is written back;
     * with no provider the method returns before executing.
     */
    private void plsqlSaveCustomFields(
            FndConnection c,
            FndLUEntityView view,
            AttributeString attrString,
            AttributeString cfAttrString)
            throws IfsException {
        FndAutoString sql = new FndAutoString(256);
        FndStatement stmt;

        try {
            stmt = createStatement(c, view);
            try {
                if (view.objId.isNull()) {
                    getObjId(c, view);
                }
                view.objId.checkValuePresent(Texts.NOOBJID);
                view.objVersion.checkValuePresent(Texts.NOOBJVERSION);
                sql.append("{ call ");
                IFndCustomFieldProvider provider
                        = FndContext.getCurrentContext().getCustomFieldProvider();
                // Returning here still runs the finally block, so the statement is closed.
                if (provider == null) {
                    return;
                }
                util.appendPlsqlPackageName(
                        provider.getPlsqlPackage(view.getTable(), view.getMeta().getPlsqlPackage()),
                        sql);
                sql.append(".Cf_Modify__(?,?,?,?,?) }");

                stmt.defineOutParameter("INFO", FndSqlType.STRING);
                stmt.defineInParameter(
                        new FndSqlValue("OBJID", view.objId.getValue(), false, false));
                stmt.defineInOutParameter(
                        new FndSqlValue("CF_ATTR", cfAttrString.toString(), false, false));
                stmt.defineInParameter(
                        new FndSqlValue("ATTR", attrString.toString(), false, false));
                stmt.defineInParameter(new FndSqlValue("ACTION", "DO", false, false));

                stmt.prepareCall(sql);
                stmt.execute();
                PlsqlUtil.processInfo(util.getTextOutParameter(stmt, 1));
                // Out parameter 3 is the CF_ATTR in/out value.
                util.convertAttributeStringToRecord(view, util.getTextOutParameter(stmt, 3), c);
            }
            finally {
                stmt.close();
            }
        }
        catch (ValidationException e) {
            util.addInfo(e, view);
        }
        catch (DatabaseException e) {
            util.addInfo(e, view);
        }
    }

    // updateLobs() selects all dirty lobs of the record with a single "SELECT ... FOR UPDATE"
    // statement and writes their new values through the updatable result set.
    void updateLobs(
            FndPersistentView view,
            FndConnection c,
            boolean create)
            throws IfsException {
        // Stays true while no dirty LOB has been found; it also decides whether a comma precedes
        // the next column.
        boolean first = true;
        FndStatement stmt = null;
        FndAutoString sql = new FndAutoString(256);
        ArrayList<FndAttribute> lobs = new ArrayList<FndAttribute>();

        try {
            stmt = createStatement(c, view);
            sql.append("SELECT ");
            {
                int count = view.getAttributeCount();
                for (int i = 0; i < count; i++) {
                    FndAttribute attr = view.getAttribute(i);
                    // util.isDirtyLob picks the columns, and the create flag is passed on to it.
                    // lobs keeps them in select-list order, so lobs.get(i) matches result column i
                    // + 1.
                    if (util.isDirtyLob(attr, create)) {
                        if (first) {
                            first = false;
                        }
                        else {
                            sql.append(", ");
                        }
                        util.appendColumnName(attr, sql);
                        lobs.add(attr);
                    }
                }
            }
            sql.append("\n FROM ");
            // LU views select from their LOB table name; other views use their ordinary table
            // name.
            if (view.getMeta().isLU()) {
                util.appendLobTableName((FndLUEntityView) view, sql);
            }
            else {
                util.appendTableName(view, sql);
            }
            util.appendPrimaryKeyCondition(view, stmt, sql, true, false, false, false, true);
            sql.append(" FOR UPDATE");

            // Lobs were dirty
            if (first == false) {
                stmt.prepare(sql, true);
                stmt.executeQuery();
                FndResultSet result = stmt.getFndResult();
                // A missing row raises UPDLOB, since there is nothing to update.
                if (result.next() == false)
                    throw new SystemException(Texts.UPDLOB);

                FndDebug.increaseSqlFetchCounter(1);
                int numLobs = lobs.size();
                for (int i = 0; i < numLobs; i++) {
                    FndAttribute attr = lobs.get(i);
                    if (attr instanceof FndBinary) {
                        FndBinary bin = (FndBinary) attr;
                        // If this FNDBINARY has an input stream manager, use that for
                        // updateBlob, else just use the FndBinary Java object.
                        FndInputStreamManager inputMgr =
                                bin.getInputStreamManager();
                        // A stream manager is registered with the server context before its stream
                        // is handed to updateBlob.
                        if (inputMgr != null) {
                            // If the input manager 'input stream' is null, then we fire
                            // an exception - we assume the user meant to do some work with
                            // the stream but didn't do that properly.
                            if (inputMgr.getInputStream() == null) {
                                throw new SystemException(
                                        Texts.INMGRNULL,
                                        attr.getMeta().getFullName());
                            }
                            FndServerContext.getCurrentServerContext().addStreamManager(inputMgr);
                            stmt.updateBlob(i + 1, inputMgr);
                        }
                        else {
                            stmt.updateBlob(i + 1, bin.getValue());
                        }
                    }
                    else {
                        stmt.updateClob(i + 1, ((FndText) attr).getValue());
                    }
                }
                // All LOB column updates are written in one row update.
                result.updateRow();
                if (log.debug) {
                    log.debug("Lobs in &1 updated", new Object[]{view.getName()});
                }
            }
        }
        catch (SQLException e) {
            throw new SystemException(e,
                                      Texts.UPDATELOB,
                                      e.getMessage());
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }


    /**
     * Always throws. It raises OBJCHANGED when a row with the record's primary key still exists
     * and OBJREMOVE when it does not; a failing select raises ROWCHNGFAIL.
     */
    void reportChangedRow(FndBaseEntityView view, FndConnection c)
            throws IfsException {

        FndAutoString sql = new FndAutoString(128);
        FndStatement stmt = createStatement(c, view);

        try {
            sql.append("SELECT 0 FROM ");
            util.appendTableName(view, sql);
            util.appendPrimaryKeyCondition(view, stmt, sql, true, false);

            stmt.prepare(sql);
            stmt.executeQuery();

            FndResultSet result = stmt.getFndResult();

            if (result.next()) {
                FndDebug.increaseSqlFetchCounter(1);
                throw new ApplicationException(
                        Texts.OBJCHANGED,
                        view.getName());
            }
            else {
                throw new ApplicationException(
                        Texts.OBJREMOVE,
                        view.getName());
            }
        }
        catch (SQLException e) {
            throw new ApplicationException(e, Texts.ROWCHNGFAIL);
        }
        finally {
            stmt.close();
        }
    }


/*****************************************************************************
                            FndStorage methods
 ****************************************************************************/

    @Override
    public FndAbstractArray bulkSave(FndAbstractArray inRecord)
            throws IfsException {
        // Sorts the array by state, skips records with no state or in QUERY state, and saves each
        // other record like a top-level save. Validation runs for every record regardless of
        // contextCreator. The same array is returned.
        try {
            beforeCall();

            inRecord.sortOnState();
            int length = inRecord.size();
            for (int i = 0; i < length; i++) {
                FndBaseEntityView rec = (FndBaseEntityView) FndAttributeInternals.internalGet(inRecord, i);
                FndRecordState state = rec.getState();
                // Unchanged records are not validated or written.
                if (state == null || 
                    state == FndRecordState.QUERY_RECORD) {
                    continue;
                }
                if (log.trace) {
                    log.trace("view=&1, index=&2",
                              new Object[]{rec.getName(), String.valueOf(i)});
                }
                markRecordsToRemove(rec, false);
                rec.validate(false);
                rec.abortIfInvalid();
                FndConnection c = context.getConnection(rec);
                save(c, rec, util.isIndependentEntity(rec), null);
            }
            return inRecord;
        }
        finally {
            afterCall();
        }
    }

    @Override
    public FndAbstractArray bulkSave(FndAbstractArray inRecord,
                                     FndEntityState.Enum targetState)
            throws IfsException {
        // Same as bulkSave without a target state, except that targetState is passed to the
        // recursive save and appears in the trace message.
        try {
            beforeCall();

            inRecord.sortOnState();
            int length = inRecord.size();
            for (int i = 0; i < length; i++) {
                FndBaseEntityView rec = (FndBaseEntityView) FndAttributeInternals.internalGet(inRecord, i);
                FndRecordState state = rec.getState();
                if (state == null || 
                    state == FndRecordState.QUERY_RECORD) {
                    continue;
                }
                if (log.trace) {
                    log.trace("targetState=&1, view=&2, index=&3",
                              new Object[]{targetState.toString(), rec.getName(), String.valueOf(i)});
                }
                markRecordsToRemove(rec, false);
                rec.validate(false);
                rec.abortIfInvalid();
                FndConnection c = context.getConnection(rec);
                save(c, rec, util.isIndependentEntity(rec), targetState);
            }
            return inRecord;
        }
        finally {
            afterCall();
        }
    }

    @Override
    public boolean exist(FndBaseEntityView inRecord)
            throws IfsException {
        // Runs SELECT 0 with the primary key condition and stops after one row. A table that is
        // not installed raises EXISTNOTINST, and an SQL failure raises EXISTFAIL.
        FndStatement stmt = null;
        boolean found = false;
        boolean alias = true;
        try {
            beforeCall();

            FndConnection c = context.getConnection(inRecord);
            if (!FndStorageInstallationCache.isTableInstalled(inRecord, c)) {
                throw new SystemException(Texts.EXISTNOTINST, inRecord.getName());
            }
            stmt = createStatement(c, inRecord);
            FndAutoString sql = new FndAutoString(256);

            sql.append("SELECT 0 FROM ");
            util.appendTableName(inRecord, sql, alias);
            util.appendPrimaryKeyCondition(inRecord, stmt, sql, true, alias);

            stmt.prepare(sql);
            stmt.setMaxRows(1);
            stmt.setFetchSize(1);
            stmt.executeQuery();

            FndResultSet result = stmt.getFndResult();

            if (result.next()) {
                found = true;
            }
            return found;
        }
        catch (SQLException e) {
            throw new SystemException(e,
                                      Texts.EXISTFAIL,
                                      inRecord.getName(), e.getMessage().trim());
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }

            afterCall();
        }

    }

    /**
     * Reads OBJID and OBJVERSION by primary key into the record. A missing row raises
     * GETOBJIDNOTFOUND. objVersion is only taken from the row when the record has none, so a
     * version held by the caller is the one sent to the PL/SQL call.
     */
    private void getObjId(FndConnection c, FndLUEntityView view)
            throws IfsException {
        FndStatement stmt = null;
        boolean alias = true;
        try {
            stmt = createStatement(c, view);

            FndAutoString sql = new FndAutoString(256);
            sql.append("SELECT OBJID, OBJVERSION FROM ");
            util.appendTableName(view, sql, alias);
            util.appendPrimaryKeyCondition(view, stmt, sql, true, alias);

            stmt.prepare(sql);
            stmt.setMaxRows(1);
            stmt.setFetchSize(1);
            stmt.executeQuery();

            FndResultSet result = stmt.getFndResult();
            if (result.next() == false) {
                throw new SystemException(
                        Texts.GETOBJIDNOTFOUND,
                        view.getName(),
                        util.getPrimaryKeyImage(view));
            }

            FndAttributeInternals.setSqlValue(view.objId, stmt, 1);
            // A database NULL is stored as a null attribute value rather than the value set by
            // setSqlValue.
            if (stmt.resultWasNull()) {
                view.objId.setNull();
            }
            if (view.objVersion.isNull()) {
                // Only fetch objVersion if it is not already set
                FndAttributeInternals.setSqlValue(view.objVersion, stmt, 2);
                if (stmt.resultWasNull()) {
                    view.objVersion.setNull();
                }
            }
        }
        catch (SQLException e) {
            throw new SystemException(e,
                                      Texts.GETOBJIDFAIL,
                                      view.getName(),
                                      e.getMessage().trim());
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    @Override
    public FndBaseEntityView get(FndBaseEntityView inRecord)
            throws IfsException {
        // Public get bracketed by beforeCall and afterCall on the shared connection.
        try {
            beforeCall();
            FndConnection c = context.getConnection(inRecord);
            return get(inRecord, c);
        }
        finally {
            afterCall();
        }
    }

    /**
     * Builds the base select for the record, adds its primary key condition and fetches at most
     * one row. A missing row raises INSTANCE_NOT_FOUND, and details are then queried. A select
     * with no columns returns an empty new instance. isGetOperation is on for the whole call so
     * detail queries skip extra conditions.
     */
    private FndBaseEntityView get(
            FndBaseEntityView inRecord,
            FndConnection c)
            throws IfsException {

        if (!FndStorageInstallationCache.isTableInstalled(inRecord, c)) {
            throw new SystemException(Texts.GETNOTINST, inRecord.getName());
        }
        FndStatement stmt = null;
        boolean alias = true;
        try {
            context.isGetOperation = true;

            stmt = createStatement(c, inRecord);
            SelectStatementContext stmtCtx =
                    new SelectStatementContext(stmt);
            FndAutoString sql = new FndAutoString(256);

            // The return value tells whether joins or filters already opened a WHERE clause, so
            // the key condition is added with AND or WHERE.
            boolean conditionAdded =
                    createBaseSelectStatement(inRecord, null, stmtCtx, sql, null, null, c);
            if (sql.length() == 0) {
                return (FndBaseEntityView) inRecord.newInstance();
            }

            util.appendPrimaryKeyCondition(inRecord, stmt, sql, !conditionAdded, alias, false, true, false);

            stmt.prepare(sql);
            stmt.setMaxRows(1);
            stmt.setFetchSize(1);
            stmt.executeQuery();
            FndResultSet result = stmt.getFndResult();

            FndBaseEntityView outRecord =
                    (FndBaseEntityView) fetch(result, stmtCtx, inRecord);
            // The statement is closed before detail queries and nulled so the finally block does
            // not close it again.
            stmt.close();
            stmt = null;

            if (outRecord == null) {
                // Example: a view named OrderView with key attributes orderNo=7 and site=A gives
                // the message "OrderView - orderNo=7, site=A".
                StringBuilder buf = new StringBuilder();
                boolean first = true;
                buf.append(inRecord.getName()).append(" - ");
                FndAttribute.Iterator keys =
                        inRecord.getPrimaryKey().iterator();
                while (keys.hasNext()) {
                    FndAttribute attr = keys.next();

                    if (first != true) {
                        buf.append(", ");
                    }
                    else {
                        first = false;
                    }
                    buf.append(attr.getName()).append("=").append(attr.
                            toString());
                }
                throw new DatabaseException(DatabaseException.INSTANCE_NOT_FOUND, buf.toString(), inRecord.getName());
            }
            queryCompoundAttributes(stmtCtx, c, inRecord, outRecord);
            outRecord.setState(FndRecordState.QUERY_RECORD);
            return outRecord;
        }
        finally {
            context.isGetOperation = false;
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /*****************************************************************************
                                FndQueryStorage methods
     ****************************************************************************/

    /**
     *  Returns a cursor over the query result.
     *
     *  Example:
     *
     *  ...
     *  FndQueryCursor c = lu.query(new FndQueryRecord(condition));
     *  while (c.next()) {
     *      FndAbstractRecord rec = c.current();
     *      ...
     *  }
     *  ...
     */
    public FndQueryCursor query(
            FndQueryRecord inRecord)
            throws IfsException {
        // Columns and conditions are qualified with the table alias.
        boolean alias = true;
        FndStatement stmt = null;
        // Set just before returning the cursor. The finally block then leaves the statement open
        // and skips afterCall, since the cursor still reads from the open statement.
        boolean cursorReturned = false;
        try {
            // The matching afterCall is made in this method only when no cursor is returned;
            // otherwise the storage context stays open after the cursor is returned.
            beforeCall();
            FndBaseEntityView condition =
                    (FndBaseEntityView) inRecord.condition.getRecord();
            if (log.trace) {
                log.trace("view=&1, contextCreator=&2 (returns FndQueryCursor)",
                          new Object[]{condition.getName(),
                                       String.valueOf(contextCreator)});
            }

            // Creates a cursor to query()
            FndConnection c = context.getConnection(condition);

            FndAutoString sql = new FndAutoString(256);
            FndAutoString sqlOrderBy = new FndAutoString(128);
            stmt = createStatement(c, condition);
            SelectStatementContext stmtCtx =
                    new SelectStatementContext(stmt);

            boolean conditionAdded =
                    createBaseSelectStatement(condition, null, stmtCtx, sql, inRecord.orderBy.getValue(), sqlOrderBy, c);
            // An empty select returns null; the finally block then closes the statement and calls
            // afterCall.
            if (sql.length() <= 0) {
                return null;
            }

            if (util.appendAdvancedConditions(condition, sql, stmt, !conditionAdded, alias, c)) {
                conditionAdded = true;
            }
            util.appendSimpleConditions(condition, sql, stmt, !conditionAdded,
                                        alias);
            // Converts GROUP BY attribute --> column
            util.appendGroupBy(stmtCtx, condition, sql, alias, c);

            if (sqlOrderBy.length() > 0) {
                sql.append("\n ORDER BY ");
                sql.append(sqlOrderBy);
            }
            // Post-fetch sorting is impossible for a cursor, so an order that SQL cannot express
            // is rejected. The catch below rewraps this as FETCHFAIL.
            if (inRecord.orderBy.hasValue() && 
                sqlOrderBy.length() == 0) {
                // The sort order from the condition requires post-processing that a cursor can't handle - throw exception
                throw new SystemException("QUERYCURSORSORT:Cannot return a cursor for view &1 because order by [&2] cannot be performed in SQL",
                                          inRecord.getName(), inRecord.orderBy.getValue());
            }

            stmt.prepare(sql);
            // No row limit is set; the cursor reads with the default fetch size.
            stmt.setFetchSize(context.defaultFetchSize);

            stmt.executeQuery();

            // The cursor holds the result set, connection, this storage and the statement context,
            // so fetchCurrent can build each row and its details later.
            FndQueryCursor cursor =
                    new FndQueryCursor(
                            stmt.getFndResult(), c, this, stmtCtx, condition);

            cursorReturned = true;
            return cursor;
        }
        catch (IfsException e) {
            throw new SystemException(e,"FETCHFAIL:Fetching data from database failed");
        }
        finally {
            if (!cursorReturned) {
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                }
                finally {
                    afterCall();
                }
            }
        }
    }

    /**
     * Queries into outArray. It applies skipRows and maxRows, queries details for every fetched
     * row, and sorts in memory when SQL could not order the rows; then the array is set to QUERY
     * state. When called back from a detail query it delegates to queryDetailView instead.
     */
    @Override
    public void query(
            FndQueryRecord inRecord,
            FndAbstractArray outArray)
            throws IfsException {
        FndStatement stmt = null;
        boolean alias = true;
        int max = 0;
        int rows = 0;

        try {
            beforeCall();
            FndBaseEntityView condition =
                    (FndBaseEntityView) inRecord.condition.getRecord();
            if (log.trace) {
                log.trace("view=&1, contextCreator=&2",
                          new Object[]{condition.getName(),
                                       String.valueOf(contextCreator)});
            }

            // The condition becomes the array's template record before any early return.
            outArray.setTemplateRecord(condition);
            FndConnection c = context.getConnection(condition);
            // Return empty result immediately if table is not installed
            if (!FndStorageInstallationCache.isTableInstalled(condition, c)) {
                util.markNotInstalledCompoundAttribute(outArray, condition, "query");
                return;
            }

            // Called back from a detail storage: query as a detail of the current condition container
            if (!contextCreator && context.conditionContainer != null) {
                Container resultContainer = new Container(outArray);
                queryDetailView(null, condition, context.conditionContainer, context.metaParentKeyInElement,
                                context.parentKeyInParent, resultContainer);
                // No matching detail rows make the array non-existent.
                if (resultContainer.size() == 0) {
                    outArray.setNonExistent();
                }
                outArray.setState(FndRecordState.QUERY_RECORD);
                return;
            }

            FndAutoString sql = new FndAutoString(256);
            FndAutoString sqlOrderBy = new FndAutoString(128);
            stmt = createStatement(c, condition);
            SelectStatementContext stmtCtx =
                    new SelectStatementContext(stmt);
            boolean conditionAdded =
                    createBaseSelectStatement(condition, null, stmtCtx, sql,
                        inRecord.orderBy.getValue(), sqlOrderBy, c);
            if (sql.length() <= 0) {
                return;
            }

            if (util.appendAdvancedConditions(condition, sql, stmt, !conditionAdded, alias, c)) {
                conditionAdded = true;
            }
            util.appendSimpleConditions(condition, sql, stmt, !conditionAdded,
                                        alias);
            // Converts GROUP BY attribute --> column
            util.appendGroupBy(stmtCtx, condition, sql, alias, c);
            if (sqlOrderBy.length() > 0) {
                sql.append("\n ORDER BY ");
                sql.append(sqlOrderBy);
            }
            stmt.prepare(sql);

            // Example: skipRows 20 and maxRows 10 give max rows 30 and fetch size min(30,
            // maxFetchSize); the first 20 rows are then discarded by next(). A maxRows of null or
            // 0 means no limit and the default fetch size.
            if (inRecord.skipRows.isNull() == false) {
                rows = inRecord.skipRows.getValue().intValue();
            }
            if (inRecord.maxRows.isNull() == false) {
                max = inRecord.maxRows.getValue().intValue();
            }
            if (max == 0) {
                max = Integer.MAX_VALUE;
            }
            if (max < Integer.MAX_VALUE) {
                stmt.setFetchSize(Math.min(max + rows, context.maxFetchSize));
                stmt.setMaxRows(max + rows);
            }
            else {
                stmt.setFetchSize(context.defaultFetchSize);
            }

            stmt.executeQuery();
            FndResultSet result = stmt.getFndResult();

            if (rows > 0) {
                if (log.debug) {
                    log.debug("Skipping " + rows + " row(s)");
                }
                // If fewer rows exist than are to be skipped, the method returns with outArray
                // unchanged and its state not set.
                for (int i = 0; i < rows; i++) {
                    if (result.next() == false) {
                        return;
                    }
                }
            }

            int j = 0;
            for (; ; j++) {
                FndAbstractRecord resultRec =
                        fetch(result, stmtCtx, condition);
                if (resultRec == null) {
                    break;
                }
                FndAttributeInternals.internalAdd(outArray, resultRec);
            }
            // Closed before detail queries, which create their own statements on the same
            // connection.
            stmt.close();
            stmt = null;

            // Extract the detail records for 1-to-vector detail array
            for (int i = 0; i < outArray.size(); i++) {
                FndPersistentView view =
                        (FndPersistentView) FndAttributeInternals.internalGet(outArray, i);
                queryCompoundAttributes(stmtCtx, c, condition, view);
            }

            // Sort on condition's orderBy if not done by SQL
            if (inRecord.orderBy.hasValue() && 
                sqlOrderBy.length() == 0) {
                outArray.sort(inRecord.orderBy.getValue());
            }

            outArray.setState(FndRecordState.QUERY_RECORD);
        }
        catch (SQLException e) {
            throw new SystemException(e, Texts.FETCHFAIL);
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }

            afterCall();
        }
    }

    /**
     * The first input record serves as the condition template for all of them, and their primary
     * keys go into one IN-list. Rows come back in database order, not input order, and keys with
     * no row are simply missing. An empty input returns before beforeCall.
     */
    @Override
    public void bulkGet(FndAbstractArray inArray, FndAbstractArray outArray)
            throws IfsException {

        FndStatement stmt = null;
        boolean alias = true;

        if (inArray.size() == 0) {
            return;
        }

        try {
            beforeCall();
            FndBaseEntityView condition =
                    (FndBaseEntityView) FndAttributeInternals.internalGet(inArray, 0);

            outArray.setTemplateRecord(condition);
            FndConnection c = context.getConnection(condition);
            if (!FndStorageInstallationCache.isTableInstalled(condition, c)) {
                // Unlike query, a table that is not installed raises GETNOTINST here.
                throw new SystemException(Texts.GETNOTINST, condition.getName());
            }

            stmt = createStatement(c, condition);
            SelectStatementContext stmtCtx =
                    new SelectStatementContext(stmt);
            FndAutoString sql = new FndAutoString(256);

            boolean conditionAdded =
                    createBaseSelectStatement(condition, null, stmtCtx, sql, null, null, c);
            if (sql.length() <= 0) {
                return;
            }

            // Add IN-condition in order to perform the actual bulk get
            appendKeyInCondition(inArray, stmt, sql, alias, conditionAdded);

            stmt.prepare(sql);
            // At most one row can match each input key, so the input size bounds both max rows and
            // fetch size.
            stmt.setMaxRows(inArray.size());
            stmt.setFetchSize(inArray.size());

            stmt.executeQuery();
            FndResultSet result = stmt.getFndResult();

            int j = 0;
            for (; ; j++) {
                FndAbstractRecord resultRec =
                        fetch(result, stmtCtx, condition);
                if (resultRec == null) {
                    break;
                }
                // Each row is set to QUERY state as it is added, before its details are read.
                resultRec.setState(FndRecordState.QUERY_RECORD);
                FndAttributeInternals.internalAdd(outArray, resultRec);
            }
            stmt.close();
            stmt = null;

            // Extract the detail records for 1-to-vector detail array
            for (int i = 0; i < outArray.size(); i++) {
                FndPersistentView view =
                        (FndPersistentView) FndAttributeInternals.internalGet(outArray, i);
                queryCompoundAttributes(stmtCtx, c, condition, view);
            }
            outArray.setState(FndRecordState.QUERY_RECORD);
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }

            afterCall();
        }
    }

    /**
     * Appends a multi-column IN condition over the primary key. Column names come from the first
     * record's key meta and alias, and each record adds one value tuple. Example for two records
     * keyed (A,B), the second with B null: "(alias.A, alias.B) IN ((p,p),(p,NULL))", where p is
     * the placeholder written by appendPlaceHolder.
     */
    private void appendKeyInCondition(
            FndAbstractArray inArray,
            FndStatement stmt,
            FndAutoString sql,
            boolean alias,
            boolean conditionAdded)
            throws SystemException {
        boolean first = true;
        int size = inArray.size();

        for (int i = 0; i < size; i++) {
            FndBaseEntityView rec = (FndBaseEntityView) FndAttributeInternals.getInternalRecords(inArray).get(i);
            FndCompoundReference key = rec.getPrimaryKey();
            int numAttrs = key.getAttributeCount();

            // Generate IN-list columns from primary key of first record
            if (first) {
                first = false;
                FndCompoundReferenceMeta keyMeta = key.getMeta();
                // conditionAdded picks AND when joins or filters already started the WHERE clause.
                sql.append(conditionAdded ? "\n AND (" : "\n WHERE (");
                for (int j = 0; j < keyMeta.getAttributeCount(); j++) {
                    FndAttributeMeta meta = keyMeta.getAttribute(j);
                    if (j > 0) {
                        sql.append(", ");
                    }
                    if (alias) {
                        sql.append(util.getTableAlias(rec) + ".");
                    }
                    sql.append(meta.getColumn());
                }

                sql.append(") IN (");
            }
            else {
                sql.append(",");
            }

            FndAttribute.Iterator keyIterator = key.iterator();
            for (int j = 0; j < numAttrs; j++) {
                FndAttribute attr = keyIterator.next();
                if (j > 0) {
                    sql.append(",");
                }
                else {
                    sql.append("(");
                }

                // Null key values are written as a NULL literal and not bound.
                if (attr.isNull()) {
                    sql.append("NULL");
                }
                else {

                    util.appendPlaceHolder(sql);
                    stmt.defineInParameter(attr);
                }
            }

            sql.append(")");
        }
        // Add closing parenthesis if there were any rows added to IN-list
        if (size > 0) {
            sql.append(")");
        }
    }  

    /**
     * Recursively builds the select list, the FROM list and the join and filter conditions for a
     * view and its joinable aggregates. attributePositions records each fetched attribute index,
     * followed by a nested list when the attribute is a joined aggregate. Example: simple
     * attribute 0, vector 1 and a joined aggregate at 2 holding simple attributes 0 and 3 give [0,
     * 2, [0, 3]].
     */
    private void appendSelectColumnList(
            FndAbstractAggregate container,
            FndPersistentView view, 
            FndCompoundAttribute persistentContainer, 
            SelectStatementContext stmtCtx,
            FndAutoString select, // Build SELECT clause
            FndAutoString from, // Build FROM clause
            FndAutoString where, // Build WHERE clause for joins 
            List<? super Object> attributePositions, // List of attribute positions (Integer or nested List)
            FndConnection c)
            throws SystemException {
        if (log.debug) {
            log.debug("container=&1 view=&2",
                new Object[]{((container == null) ? "null" : container.getName()), view.getName()});
        }
        // Read-only views are never saved, so their objVersion and objId columns are not selected.
        if (view.getMeta().isReadOnly()) {
            if (view instanceof FndLUEntityView) {
                FndLUEntityView entity = (FndLUEntityView) view;
                entity.objVersion.exclude();
                entity.objId.exclude();
            }
            else if (view instanceof FndEntityView) {
                FndEntityView entity = (FndEntityView) view;
                entity.objVersion.exclude();
            }
        }

        FndStatement stmt = stmtCtx.stmt;
        if (container != null) {
            //Add join condition
            util.appendJoinCondition(container, view, where, stmt);
        }

        boolean firstColInThisTable = true;

        //Make sure table that is joined to the current aggregate is included in FROM-clause 
        if (from.length() > 0) {
            from.append(", ");
        }
        util.appendTableName(view, from, true);

        //Append filters/filter conditions to the right aggregate/array
        FndCompoundAttributeMeta metaContainer = null;
        if (persistentContainer != null) {
            metaContainer = persistentContainer.getCompoundMeta();
        }
        else if (container != null) {
            metaContainer = container.getCompoundMeta();
        }
        // Filters are resolved only for the top-level view. All filters apply in dirty populate
        // mode, with no persistent container, or when that container has dependent details;
        // otherwise the negated flag is passed to util.resolveFilters.
        if (container == null) {
            //Top level view
            boolean applyAllFilters = context.dirtyPopulateMode ||
                                      (persistentContainer == null) ||
                                      (persistentContainer != null &&
                                       persistentContainer.
                                       containsDependentDetails());
            util.resolveFilters(view, metaContainer, from, where, !applyAllFilters, c,
                                stmt);
        }

        int numAttrs = view.getAttributeCount();
        for (int i = 0; i < numAttrs; i++) {
            FndAttribute attr = view.getAttribute(i);
            // Vectors are never joined; they and non-queryable simple attributes are left to later
            // detail queries or are not fetched.
            if (attr.isExcluded() || attr.isVector() || !(attr.isCompound() || util.isQueryableColumn(attr.getMeta()))) {
                // Skip excluded, vector and non-queryable attributes
                continue;
            }
            
            FndAbstractAggregate aggr = (attr instanceof FndAbstractAggregate) ? (FndAbstractAggregate)attr : null;
            FndPersistentView joinedRec = (aggr != null) ? stmtCtx.getJoinedAggregate(aggr) : null;
            // Aggregates not in the joinable set are skipped here and read later by
            // queryCompoundAttributes.
            if (aggr != null && joinedRec == null) {
                //Skip compounds that must not be joined. They will be queried separately
                //as ordinary details
                continue;
            }
            // Recorded before recursing, so fetchAttributes reads the index and then the nested
            // list in that order.
            attributePositions.add(Integer.valueOf(i));
            
            if (joinedRec != null) {
                // Compound aggregate is joined
                List<Object> attrPos = new ArrayList<Object>();
                appendSelectColumnList(aggr, joinedRec, aggr, stmtCtx, select, from, where, attrPos, c);
                attributePositions.add(attrPos);
            }
            else {
                //Simple attribute
                //Add to select-list                       
                boolean firstCol = (select.length() == 7);
                if (!firstCol && firstColInThisTable) {
                    select.append("\n ");
                }
                firstColInThisTable = false;
                util.appendSelectColumn(attr, select, firstCol, true, c);
            }                    
        }
    }


    /**
     * Returns whether a WHERE clause has been started. If no column was selected the SQL is
     * cleared and false returned, and callers test for empty SQL. ORDER BY text is produced only
     * when every sort attribute can be sorted in SQL; otherwise sqlOrderBy stays empty and callers
     * sort in memory.
     */
    boolean createBaseSelectStatement(
            FndPersistentView view,
            FndCompoundAttribute viewContainer,
            SelectStatementContext stmtCtx,
            FndAutoString sql,
            String fndOrderBy, 
            FndAutoString sqlOrderBy,
            FndConnection c)
            throws IfsException {

        // The joinable set must exist before the column list is built, because getJoinedAggregate
        // consults it.
        stmtCtx.joinableAggregates = util.findJoinableAggregates(view, c);
        FndAutoString from = new FndAutoString();
        FndAutoString where = new FndAutoString();
 
        sql.append("SELECT ");
        appendSelectColumnList(null, view, viewContainer, stmtCtx, sql, from, where, stmtCtx.attrPos, c);
        
        // 7 is the length of "SELECT ", so anything longer means at least one column was added.
        if (sql.length() > 7) {
            sql.append("\n FROM ");
            sql.append(from);

            boolean conditionAdded = where.length() > 0;
            if (conditionAdded) sql.append("\n WHERE ");
            sql.append(where);
            
            if (fndOrderBy != null) {
                FndSort.OrderBy parsedOrderBy = FndSort.parseOrderByClause(fndOrderBy);
                FndAttribute[] orderByAttr = new FndAttribute[parsedOrderBy
                        .getAttributeCount()];
                String[][] path = parsedOrderBy.getAttributePaths();
                FndSort.Direction[] direction = parsedOrderBy
                        .getSortDirections();

                // Resolve order by elements to attributes and make sure they exist and can be appended to SQL order by.
                // Attributes that cannot be sorted in SQL are left to the sort() method.
                for (int i = 0; i < orderByAttr.length; i++) {
                    FndAttribute attr = FndSort.findAttribute(view, path[i]);
                    if (attr != null) {
                        FndAbstractRecord parent = attr.getParentRecord();
                        // A sort attribute on the view itself must be a queryable column. One on a
                        // nested record counts only when its container is not an aggregate outside
                        // the joinable set.
                        if (view.equals(parent)) {
                            if (!util.isQueryableColumn(attr.getMeta())) {
                              attr = null;
                            }
                        }
                        else {
                            FndCompoundAttribute container = parent.getContainer();
                            if (container instanceof FndAbstractAggregate &&
                                !stmtCtx.joinableAggregates.contains(container)) {
                              attr = null;
                            }                                    
                        }
                    }
                    // Resolving everything before appending anything leaves sqlOrderBy empty when
                    // any attribute fails, so SQL sorting is all or nothing.
                    if (attr == null) {
                        //Order by cannot be performed in SQL
                        return conditionAdded;
                    }
                    orderByAttr[i] = attr;
                }

                for (int i = 0; i < orderByAttr.length; i++) {
                    FndAttribute attr = orderByAttr[i];
                    if (i > 0) {
                        sqlOrderBy.append(", ");
                    }
                    // Derived attributes are sorted by attribute name instead of a qualified
                    // column name.
                    if (attr.getMeta().isDerived()) {
                         sqlOrderBy.append(attr.getName());
                    } else {
                        util.appendColumnName(attr, sqlOrderBy, true);
                    }
                    if (direction[i] == FndSort.DESCENDING) {
                        sqlOrderBy.append(" DESC");
                    }
                }
            }
            return conditionAdded;
        }
        else {
            sql.clear();
            return false;
        }
    }

    /**
     * Advances the result set and, when a row exists, fills a new instance of the condition's
     * class through the statement context's position list. A fresh Counter makes the first column
     * index 1. It returns null when the rows run out, and an SQLException is reported on the
     * statement and raised as FETCHFAIL2.
     */
    FndAbstractRecord fetch(
            FndResultSet result, SelectStatementContext stmtCtx, FndAbstractRecord inRecord)
            throws IfsException {
        try {
            if (result.next() != false) {
                FndDebug.increaseSqlFetchCounter(1);
                FndAbstractRecord outRecord = inRecord.newInstance();
                fetchAttributes(stmtCtx.stmt, inRecord, outRecord, result, new Counter(), stmtCtx.attrPos.iterator());
                if (log.debug) {
                    log.debug("Row fetched");
                }
                return outRecord;
            }
            else {
                if (log.debug) {
                    log.debug("No more rows");
                }
                return null;
            }
        }
        catch (SQLException e) {
            FndStatement stmt = stmtCtx.getStatement();
            if (stmt != null) {
                stmt.reportSqlError(e);
            }
            throw new SystemException(e, Texts.FETCHFAIL2,
                                      e.getMessage().trim());
        }
    }

    /**
     * Builds one cursor row from the already positioned result and queries its details. The
     * Context is registered on the server context during the call and unregistered afterwards,
     * also on SQLException.
     */
    protected FndAbstractRecord fetchCurrent(
            FndResultSet result, FndConnection c, SelectStatementContext stmtCtx, FndBaseEntityView condition)
            throws IfsException {
        try {
            context.serverContext.setStorageContext(context);
            FndDebug.increaseSqlFetchCounter(1);
            FndAbstractRecord outRecord = condition.newInstance();
            fetchAttributes(stmtCtx.stmt, condition, outRecord, result, new Counter(), stmtCtx.attrPos.iterator());
            if (log.debug) {
                log.debug("Row fetched");
            }
            FndPersistentView view = (FndPersistentView) outRecord;
            queryCompoundAttributes(stmtCtx, c, condition, view);
            outRecord.setState(FndRecordState.QUERY_RECORD);
            context.serverContext.setStorageContext(null);
            return outRecord;
        }
        catch (SQLException e) {
            context.serverContext.setStorageContext(null);
            throw new SystemException(e, Texts.FETCHFAIL2,
                                      e.getMessage().trim());
        }
    }
    
    /**
     * Reads columns in position-list order through a column counter shared with nested calls, so
     * joined aggregate columns follow their parent's. It returns false when a null value falls in
     * the out record's parent key, which the caller takes as no joined row, making the aggregate
     * non-existent.
     */
    private boolean fetchAttributes(FndStatement stmt, FndAbstractRecord inRecord, FndAbstractRecord outRecord,
            FndResultSet result, Counter colNr, Iterator attrPosList) 
            throws IfsException, SQLException {
        boolean existentRow = true;
        // Check if same number of attributes in both views
        checkAttributes(inRecord, outRecord);
                
        while (attrPosList.hasNext()) {
            int attrPos = ((Integer)attrPosList.next()).intValue();
            FndAttribute sourceAttr = inRecord.getAttribute(attrPos);
            FndAttribute destAttr = outRecord.getAttribute(attrPos);
            
            if (sourceAttr.isCompound()) {
                FndAbstractRecord nestedInRec = FndAttributeInternals.internalGetRecord(
                        (FndAbstractAggregate)sourceAttr);
                // A compound attribute's index is always followed by its nested position list, as
                // appendSelectColumnList recorded it.
                List list = (List)attrPosList.next();
                FndAbstractRecord nestedOutRec = nestedInRec.newInstance();
                FndAttributeInternals.internalSetRecord((FndAbstractAggregate)destAttr, nestedOutRec);
                if (!fetchAttributes(stmt, nestedInRec, nestedOutRec, result, colNr, list.iterator())) {
                    destAttr.setNonExistent();
                }    
            }
            else {
                FndQueryResultCategory category = sourceAttr.getResultCategory();
                // COUNT results are read as an int and stored as the attribute's count instead of
                // a value.
                if (category == FndQueryResultCategory.COUNT) {
                   colNr.value++;
                   FndAttributeInternals.setCount(destAttr, stmt.getInt(colNr.value));
                   continue;
                }
    
                colNr.value++;
                if (sourceAttr instanceof FndBinary) {
                   FndBinary srcBin = (FndBinary) sourceAttr;
                   FndOutputStreamManager outputMgr = srcBin.getOutputStreamManager();
                   // An output stream manager on the condition is copied to the result and
                   // registered with the server context before the value is read.
                   if (outputMgr != null) {
                       FndBinary destBin = (FndBinary) destAttr;
                       destBin.setOutputStreamManager(outputMgr);
                       FndServerContext.getCurrentServerContext().addStreamManager(outputMgr);
                   }
                }
    
                FndAttributeInternals.setSqlValue(destAttr, stmt, colNr.value);
                if (stmt.resultWasNull()) {
                    destAttr.setNull();
                    if (existentRow) {
                        FndCompoundReference parentKey = outRecord.getParentKey();
                        if (parentKey != null) {
                            if (parentKey.contains(destAttr)) {
                                // Parent key column is null: no joined row exists
                                existentRow = false;
                            }
                        }
                    }
                }
            }
        }
        
        if (log.debug) {
            log.debug("&1 -> &2", new Object[]{inRecord.getName(), String.valueOf(existentRow)});
        }
        return existentRow;
    }
    
    /**
     * The condition may hold more attributes than a new instance, which is allowed only when the
     * extra ones are excluded. Otherwise FETCHATTRCOUNT is raised, listing the condition's
     * non-excluded names absent from the new record. Example: 12 against 10 with attribute 11
     * included fails.
     */
    private void checkAttributes(FndAbstractRecord inRecord, FndAbstractRecord outRecord) 
            throws SystemException {
        int inCount =  inRecord.getAttributeCount();
        int outCount =  outRecord.getAttributeCount();
        if (inCount > outCount) {
           // Find first non-excluded attribute in query view
           for (int i = outCount; i < inCount; i++) {
               if (!inRecord.getAttribute(i).isExcluded()) {
                   // Non-excluded column exists in query view that does not exist in new view
                   Set<String> set = Util.newHashSet();
                   
                   for (int k = 0; k < inCount; k++) {
                       FndAttribute attr = inRecord.getAttribute(k);
                       if (!attr.isExcluded()) {
                           set.add(attr.getName());
                       }
                   }
                   for (int k = 0; k < outCount; k++) {
                       FndAttribute attr = outRecord.getAttribute(k);
                       set.remove(attr.getName());
                   }
                                      
                   if (log.debug) {
                      log.debug("Unexpected attributes found in condition-record.");
                      log.debug("Condition-record:");
                      log.debug(FndDebug.formatDebugRecord(inRecord));
                      log.debug("New-record:");
                      log.debug(FndDebug.formatDebugRecord(outRecord));
                   }
                   throw new SystemException(Texts.FETCHATTRCOUNT, 
                                             inRecord.getClass().getName(), 
                                             String.valueOf(inRecord.getAttributeCount()), 
                                             String.valueOf(outRecord.getAttributeCount()),
                                             set.toString());
               }
           }
        }
    }

    /**
     * Reads details for one fetched row. It walks the condition's and the result's details
     * together and skips those without a parent key meta. Arrays and non-joined aggregates are
     * queried through a detail storage or queryDetailView; joined aggregates already hold their
     * row, so the method only recurses into them. The view name is pushed on the cache key stack
     * and popped at the end.
     */
    void queryCompoundAttributes(
            SelectStatementContext rootStmtCtx,
            FndConnection c,
            FndPersistentView conditionView,
            FndPersistentView resultView)
            throws IfsException {
        context.stmtCacheKey.push(conditionView.getName());

        FndAttribute.Iterator condDetails = conditionView.details();
        FndAttribute.Iterator resultDetails = resultView.details();
        while (condDetails.hasNext() && resultDetails.hasNext()) {
            FndAttribute attr = condDetails.next();
            FndAttribute resAttr = resultDetails.next();
            FndQueryStorage detailStorage =
                    (attr instanceof FndQueryStorage) ?
                            (FndQueryStorage) attr : null;
            FndCompoundAttribute condContainer = (FndCompoundAttribute) attr;
            FndCompoundAttributeMeta metaContainer =
                    condContainer.getCompoundMeta();
            FndCompoundReferenceMeta metaParentKeyInElement =
                    metaContainer.getParentKeyInElement();

            // Skip details without parent key in element
            if (metaParentKeyInElement == null) {
                continue;
            }

            if (attr.isVector() && !attr.isExcluded()) {
                FndAbstractArray resultArr = (FndAbstractArray) resAttr;
                FndAbstractArray condArr = (FndAbstractArray) attr;
                FndAbstractRecord rec;
                // If condition array is empty, add an empty non-existent record
                // and query from that at least once
                if (condArr.isNull()) {
                    rec = condArr.newRecord();
                    rec.setNonExistent();
                    FndAttributeInternals.internalAdd(condArr, rec);
                }
                else {
                    // Only the first condition element is used as the template for all rows.
                    rec = FndAttributeInternals.internalGet(condArr, 0);
                }
                if (rec.isPersistent()) {
                    FndPersistentView view = (FndPersistentView) rec;
                    if (!FndStorageInstallationCache.isTableInstalled(view, c)) {
                        util.markNotInstalledCompoundAttribute(resultArr, view, "query");
                        continue;
                    }
                    // Example: pushing "lines" on top of "OrderView" gives the statement key
                    // "OrderView^lines" in queryDetailView.
                    context.stmtCacheKey.push(attr.getName());
                    if (detailStorage != null &&
                        view instanceof FndBaseEntityView) {
                        context.conditionContainer = condContainer;
                        context.metaParentKeyInElement = metaParentKeyInElement;
                        context.parentKeyInParent = resultArr.getParentKeyInParent();
                        FndAbstractArray outArr =
                                detailStorage.query(new FndQueryRecord(view));
                        context.conditionContainer = null;
                        context.metaParentKeyInElement = null;
                        context.parentKeyInParent = null;
                        List<FndAbstractRecord> resultList = FndAttributeInternals.getInternalRecords(outArr);
                        if (resultList.size() > 0) {
                            // The rows from the detail storage are loaded into the result array in
                            // one step.
                            FndAttributeInternals.load(resultArr, resultList);
                        }
                        else {
                            resultArr.setNonExistent();
                        }
                    }
                    else {
                        Container resultContainer = new Container(resultArr);
                        queryDetailView(c, view, condContainer,
                            metaParentKeyInElement, resultArr.getParentKeyInParent(),
                            resultContainer);
                        if (resultContainer.size() == 0) {
                            resultArr.setNonExistent();
                        }
                    }
                    
                    context.stmtCacheKey.pop();
                }
            }
            else if (attr.isCompound() && !attr.isExcluded()) {
                FndAbstractAggregate resultAgg =
                        (FndAbstractAggregate) resAttr;
                FndAbstractRecord rec = FndAttributeInternals.internalGetRecord(
                        (FndAbstractAggregate) attr);
                if (rec != null && rec.isPersistent()) {
                    FndPersistentView view = (FndPersistentView) rec;
                    if (!FndStorageInstallationCache.isTableInstalled(view, c)) {
                        util.markNotInstalledCompoundAttribute(resultAgg, view, "query");
                        continue;
                    }
                    context.stmtCacheKey.push(attr.getName());
                    if (rootStmtCtx.getJoinedAggregate((FndAbstractAggregate)attr) != null) {
                        //Detail aggregate was joined
                        //Load joined aggregate with data
                        if (resultAgg.exist()) {
                            FndPersistentView detailView = (FndPersistentView) 
                                    FndAttributeInternals.internalGetRecord(resultAgg);
                            queryCompoundAttributes(
                                rootStmtCtx,
                                c,
                                view,
                                detailView);
                        }                            
                    }
                    else {    
                        if (detailStorage != null &&
                            view instanceof FndBaseEntityView) {
                            context.conditionContainer = condContainer;
                            context.metaParentKeyInElement =
                                    metaParentKeyInElement;
                            context.parentKeyInParent = resultAgg.getParentKeyInParent();
                            FndAbstractArray outArr =
                                    detailStorage.query(
                                            new FndQueryRecord(view));
                            context.conditionContainer = null;
                            context.metaParentKeyInElement = null;
                            context.parentKeyInParent = null;
                            List resultList = FndAttributeInternals.getInternalRecords(outArr);
                            if (resultList.size() > 0) {
                                FndAttributeInternals.internalSetRecord(
                                    resultAgg, (FndAbstractRecord)resultList.get(0));
                            }
                            else {
                                resultAgg.setNonExistent();
                            }
                        }
                        else {
                            Container resultContainer = new Container(resultAgg);
                            queryDetailView(c, view, condContainer,
                                metaParentKeyInElement,
                                resultAgg.getParentKeyInParent(),
                                resultContainer);
                            if (resultContainer.size() == 0) {
                                resultAgg.setNonExistent();
                            }                        
                        }
                    }                        
                    context.stmtCacheKey.pop();
                }
            }
        }
        context.stmtCacheKey.pop();
    }

    /**
     * Fills resultContainer with the detail rows of one parent, then recurses into their details.
     * Outside populate mode the statement is cached by name path and the rows by serialized parent
     * key, so later parents with the same path reuse them. In populate mode a new statement is
     * built each time and filtered by parent and/or primary key.
     */
    private void queryDetailView(
            FndConnection c,
            FndPersistentView conditionView,
            FndCompoundAttribute conditionContainer,
            FndCompoundReferenceMeta metaParentKeyInElement,
            FndCompoundReference parentKeyInParent,
            Container resultContainer)
            throws IfsException {
        // A missing parent key reference raises NOPARENTKEYINPARENT naming the container and the
        // element key.
        if (parentKeyInParent == null) {
            throw new SystemException(
                    Texts.NOPARENTKEYINPARENT,
                    conditionContainer.getMeta().getFullName(),
                    (metaParentKeyInElement == null) ?
                            "null" :
                            metaParentKeyInElement.getName());
        }

        // Outside populate mode a parent without key values cannot have details, so nothing is
        // queried.
        if (context.populateMode == false && parentKeyInParent.isNull()) {
            return;
        }

        if (conditionView instanceof FndBaseEntityView) {
            c = context.getConnection((FndBaseEntityView) conditionView);
        }
        boolean alias = true;
        FndStatement stmt;
        List attrPos = null;
        FndAutoString sql = new FndAutoString(256);
        String bindKey = null;
        boolean resultFoundInCache = false;

        // Build stmtCacheKey
        String stmtKey = null;
        // Example: a stack of "OrderView" and "lines" gives the key "OrderView^lines". In populate
        // mode the key stays null, so the cache is neither read nor filled.
        if (context.populateMode == false) {
            FndAutoString keyBuf = new FndAutoString();
            for (int i = 0; i < context.stmtCacheKey.size(); i++) {
                if (i > 0) {
                    keyBuf.append('^');
                }
                keyBuf.append(context.stmtCacheKey.get(i));
            }
            stmtKey = keyBuf.toString();
        }

        SelectStatementContext cachedStmt =
                (stmtKey == null) ? null : context.stmtCache.get(stmtKey);
        if (cachedStmt == null) {
            stmt = createStatement(c, conditionView);
            cachedStmt = new SelectStatementContext(stmt);
            boolean conditionAdded =
                    createBaseSelectStatement(conditionView, conditionContainer, cachedStmt,
                                              sql, null, null, c);
            // A detail with no selectable columns returns without adding rows.
            if (sql.length() == 0) {
                stmt.close();
                return;
            }

            // In populate mode both primary and parent key may be set
            if (context.populateMode) {
                //  If populating a detail view the parent key in detail
                //  should always be included in records (see getParentKey and checkParentKeys)
                boolean parentKeyExist = !parentKeyInParent.isNull();
                if (parentKeyExist) {
                    util.appendParentKeyCondition(conditionView,
                                                  metaParentKeyInElement,
                                                  parentKeyInParent, sql, stmt,
                                                  alias, !conditionAdded);
                }

                boolean primaryKeyExist =
                        !conditionView.getPrimaryKey().isNull();
                if (primaryKeyExist) {
                    boolean firstCondExists = conditionAdded || parentKeyExist;
                    util.appendPrimaryKeyCondition(conditionView, stmt, sql,
                                                   !firstCondExists, alias,
                                                   parentKeyExist);
                }

                // Populate mode needs at least one key to find the record; a condition with
                // neither raises an IfsRuntimeException.
                if (!parentKeyExist && !primaryKeyExist) {
                    throw new IfsRuntimeException(
                            "No parent/primary key in queryDetailView() in populate-mode");
                }
            }
            else {
                // Remember the number of filter bind variables; they are kept when the statement is reused
                cachedStmt.filterBindVariableCount = cachedStmt.stmt.getParameterCount();

                // Parent key values follow the filter bind variables, which is what lets
                // clearParameters later replace only them.
                util.appendParentKeyCondition(conditionView, metaParentKeyInElement,
                                              parentKeyInParent, sql, stmt,
                                              alias, !conditionAdded);
                conditionView.getMeta();
                // During get the detail condition's own conditions are not added.
                if (!context.isGetOperation) {
                    util.appendAdvancedConditions(conditionView, sql, stmt, false, alias, c);
                    util.appendSimpleConditions(conditionView, sql, stmt, false, alias);
                }
            }
            stmt.prepare(sql);
            stmt.setFetchSize(context.defaultFetchSize);
            // Only statements with a path key are cached; populate-mode statements are used once.
            if (stmtKey != null) {
                context.stmtCache.add(stmtKey, cachedStmt);
            }
        }
        else {
            stmt = cachedStmt.stmt;
            attrPos = cachedStmt.attrPos;
            if (log.debug) {
                log.debug("Reusing cached statement &1",
                          new Object[]{stmt.toString()});
            }

            // Serialize bind key from the parent key condition
            bindKey =
                    util.serializeParentKeyCondition(conditionView, metaParentKeyInElement,
                                                     parentKeyInParent);
            // A hit adds clones of the cached rows, so no SQL runs for a parent already seen.
            resultFoundInCache = cachedStmt.getResult(bindKey, resultContainer);
            if (resultFoundInCache) {
                if (log.debug) {
                    log.debug("   Query result (&1 elements) found in cache for bind key [&2]",
                              new Object[]{String.valueOf(resultContainer.size()), bindKey});
                }
            }
            else {
                // Only clear bind vars after the filter bind vars
                stmt.clearParameters(cachedStmt.filterBindVariableCount);

                // Only the new bind values matter here: the freshly created sql buffer is never
                // prepared, because the cached statement keeps its text.
                util.appendParentKeyCondition(conditionView, metaParentKeyInElement,
                                              parentKeyInParent, sql, stmt,
                                              alias, false);
            }
        }

        if (!resultFoundInCache) {
            stmt.executeQuery();
            FndResultSet result = stmt.getFndResult();
            for (int j = 0; ; j++) {
                FndAbstractRecord resultRec =
                        fetch(result, cachedStmt, conditionView);
                if (resultRec == null) {
                    break;
                }
                resultContainer.add(resultRec);
            }
            // Only the result set is closed; the statement stays open for reuse.
            try {
                if (result != null) {
                    result.close();
                }
            }
            catch (SQLException e) {
                throw new SystemException(e, Texts.RESULTSETCLOSE);
            }
            if (bindKey == null) {
                bindKey =
                        util.serializeParentKeyCondition(conditionView, metaParentKeyInElement,
                                                         parentKeyInParent);
            }
            // Results are cached even when empty, so a later parent with the same key gets zero
            // rows without a query.
            cachedStmt.putResult(bindKey, resultContainer);
        }

        // Extract the detail records for 1-to-vector detail array
        int size = resultContainer.size();
        for (int i = 0; i < size; i++) {
            FndPersistentView view = resultContainer.get(i);
            queryCompoundAttributes(cachedStmt, c, conditionView, view);
        }
    }


    /*****************************************************************************
                  Inner classes used internally by FndSqlStorage
     ****************************************************************************/

    private static class StatementCache {
        private Map<String, SelectStatementContext> cache;

        public StatementCache() {
            cache = new HashMap<String, SelectStatementContext>(10);
        }

        public void close() {
            Iterator iterator = cache.values().iterator();
            while (iterator.hasNext()) {
                try {
                    SelectStatementContext cs =
                            (SelectStatementContext) iterator.next();
                    cs.stmt.close();
                }
                catch (SystemException e) {
                    // Ignore error, we only need to know on debug level
                    Logger tmpLog = LogMgr.getDatabaseLogger();
                    if (tmpLog.debug) {
                        tmpLog.debug("Failed closing statement. Error ignored: &1",
                                     new Object[]{e.toString()});
                    }
                }
            }
        }

        public void add(String key, SelectStatementContext stmt) {
            cache.put(key, stmt);
        }

        public SelectStatementContext get(String key) {
            return cache.get(key);
        }
    }


    /**
     * Holds one select statement, the attribute position list built by appendSelectColumnList, the
     * row cache keyed by serialized parent key, the number of filter bind variables and the set of
     * joined aggregates.
     */
    public static class SelectStatementContext {
        FndStatement stmt;
        List<? super Object> attrPos;
        Map<String, Container> resultCache;
        int filterBindVariableCount;
        private Set joinableAggregates;

        SelectStatementContext(FndStatement stmt) {
            this.stmt = stmt;
            this.resultCache =
                    new HashMap<String, Container>();
            this.attrPos = new ArrayList<Object>();
        }

        FndStatement getStatement() {
            return stmt;
        }

        /**
         * A clone is stored, so later changes to the returned records do not reach the cache.
         */
        void putResult(String bindKey, Container result)
                throws SystemException {
            try {
                resultCache.put(bindKey, (Container) result.clone());
            }
            catch (CloneNotSupportedException e) {
                throw new SystemException(e, Texts.RESULTCACHECLONE);
            }
        }

        /**
         * Adds a clone of every cached record to result and returns true on a hit, including a hit
         * on an empty result; it returns false when the key has never been cached.
         */
        boolean getResult(String bindKey, Container result)
                throws SystemException {
            Container cachedResult = resultCache.get(bindKey);
            if (cachedResult == null) {
                return false;
            }
            try {
                int size = cachedResult.size();
                for (int i = 0; i < size; i++) {
                    result.add((FndAbstractRecord) cachedResult.get(i).clone());
                }
                return true;
            }
            catch (CloneNotSupportedException e) {
                throw new SystemException(e, Texts.RESULTCACHECLONE);
            }
        }
        
        /**
         * Returns the aggregate's record only when the aggregate is in the joinable set from
         * createBaseSelectStatement; otherwise it returns null.
         */
        FndPersistentView getJoinedAggregate(FndAbstractAggregate aggr) {
            if (joinableAggregates.contains(aggr)) {
                return (FndPersistentView)FndAttributeInternals.internalGetRecord(aggr);
            }
            return null;           
        }
    }

    /**
     * Gives array and aggregate results one add, get and size interface. size counts adds, not
     * elements: on an aggregate each add replaces the record, and get ignores its index.
     */
    private static class Container
            implements Cloneable {
        private int size;
        private FndAbstractArray arr;
        private FndAbstractAggregate agg;

        Container(FndAbstractArray arr) {
            this.size = 0;
            this.arr = arr;
        }

        Container(FndAbstractAggregate agg) {
            this.size = 0;
            this.agg = agg;
        }

        void add(FndAbstractRecord rec) {
            size++;
            if (arr != null) {
                FndAttributeInternals.internalAdd(arr, rec);
            }
            else {
                FndAttributeInternals.internalSetRecord(agg, rec);
            }
        }

        int size() {
            return size;
        }

        FndPersistentView get(int i) {
            if (arr != null) {
                return (FndPersistentView) FndAttributeInternals.internalGet(arr, i);
            }
            else {
                return (FndPersistentView) FndAttributeInternals.internalGetRecord(agg);
            }
        }

        /**
         * Clones the wrapped array or aggregate, so a cached copy and the live result do not share
         * records.
         */
        @Override
        public Object clone()
                throws CloneNotSupportedException {
            Container c = (Container) super.clone();
            if (c.arr != null) {
                c.arr = (FndAbstractArray) c.arr.clone();
            }
            else if (c.agg != null) {
                c.agg = (FndAbstractAggregate) c.agg.clone();
            }
            return c;
        }
    }

    /**
     * Column index shared by reference across recursive fetchAttributes calls; it starts at 0 and
     * is incremented before each read, so the first column read is 1.
     */
    public static class Counter {
        private int value = 0;
    }

}
