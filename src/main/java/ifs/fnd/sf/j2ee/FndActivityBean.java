/*
 * Base for entry-point beans whose operations take header and body as serialized byte arrays.
 * initContext restores the context from the header, and the operation runs between beforeCall and
 * afterCall. The result carries a serialized body and a header formatted from the context.
 * beforeCall applies any run-as identity and logs the request. afterCall ends the context call,
 * closes connections and notifies stream managers, and for activities it adjusts attribute flags
 * of the returned records before they reach the client. On an IfsException, rollback records an
 * error state and marks the container transaction rollback-only. listOperations is the built-in
 * operation that reports the names from getOperations.
 */
package ifs.fnd.sf.j2ee;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.FndDebug;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndAbstractAggregate;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeType;
import ifs.fnd.record.FndGenericReference;
import ifs.fnd.record.FndRecordState;
import ifs.fnd.record.serialization.FndBufferUtil;
import ifs.fnd.record.serialization.FndRecordFormat;
import ifs.fnd.record.serialization.FndSerializationUtil;
import ifs.fnd.remote.FndSkeletonParameter;
import ifs.fnd.remote.j2ee.FndEjbOperation;
import ifs.fnd.remote.j2ee.FndInvocationResult;
import ifs.fnd.remote.j2ee.FndListEjbOperations;
import ifs.fnd.sf.FndServerContext;

import javax.annotation.security.PermitAll;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

public abstract class FndActivityBean extends FndDependentBean {

    /**
     * Used only in the call-sequence trace line.
     */
    protected String interfaceName = null;
    /**
     * When true, afterCall adjusts returned records and switches serialization to the client
     * format.
     */
    protected boolean isActivity = false;

    /**
     * Subclasses return the operation names that listOperations reports.
     */
    public abstract String[]
            getOperations();

    protected FndActivityBean() {
        if (clsLog.debug) {
            clsLog.debug("Created bean [&1]", getClass().getName());
        }
    }

    /**
     * A run-as identity in the context makes the call impersonate that user. A null operationName
     * skips the logging and the call counter.
     */
    protected void beforeCall(String operationName, FndContext ctx) throws IfsException {
        FndJ2eeContext j2ctx = (FndJ2eeContext) ctx;
        try {
            String runAsIdentity = j2ctx.getRunAs();
            if (runAsIdentity != null) {
                j2ctx.impersonateApplicationUser(runAsIdentity);
            }
        } catch (IllegalStateException ex) {
            throw new ifs.fnd.base.SecurityException(ex, Texts.FNDSESSIONBEANSEC);
        }
        if (operationName != null) {
            Logger seqLog = LogMgr.getCallSequenceLogger();
            if (seqLog.trace) {
                seqLog.trace("FndActivityBean &1.&2", interfaceName, operationName);
            }
            Logger reqLog = LogMgr.getRequestLogger();
            if (reqLog.debug) {
                reqLog.debug("FndActivityBean Request Header:");
                FndContext.debugContext(reqLog);
            }
            FndDebug.increaseCorbaCallCounter(1);
        }
    }

    /**
     * Logs the request body only after the header, so the log reads header then body.
     */
    protected void beforeCall(FndAbstractRecord record, String operationName, FndContext ctx) throws IfsException {
        beforeCall(operationName, ctx);
        Logger reqLog = LogMgr.getRequestLogger();
        if (reqLog.debug) {
            reqLog.debug("FndActivityBean Request Body:\n&1", FndDebug.formatDebugRecord(record));
        }
    }

    protected void beforeCall(FndAbstractArray arr, String operationName, FndContext ctx) throws IfsException {
        beforeCall(operationName, ctx);
        Logger reqLog = LogMgr.getRequestLogger();
        if (reqLog.debug) {
            reqLog.debug("FndActivityBean Request Body:\n&1", FndDebug.formatDebugArrayRecord(arr));
        }
    }

    private void debugResponseHeader(ifs.fnd.log.Logger respLog) {
        respLog.debug("FndActivityBean Response Header:");
        FndContext.debugContext(respLog);
    }

    private void debugResponse(FndAbstractRecord rec) {
        Logger respLog = LogMgr.getResponseLogger();
        if (respLog.debug) {
            debugResponseHeader(respLog);
            if (rec != null) {
                respLog.debug("FndActivityBean Response Body:\n&1", FndDebug.formatDebugRecord(rec));
            }
        }
    }

    private void debugResponse(FndAbstractArray arr) {
        Logger respLog = LogMgr.getResponseLogger();
        if (respLog.debug) {
            debugResponseHeader(respLog);
            if (arr != null) {
                respLog.debug("FndActivityBean Response Body:\n&1", FndDebug.formatDebugArrayRecord(arr));
            }
        }
    }

    /**
     * Order matters: the context call is closed as DONE before connections are closed, and stream
     * managers get true here but false on rollback.
     */
    protected void afterCall() throws IfsException {
        FndJ2eeContext ctx = FndJ2eeContext.getCurrentJ2eeContext();
        ctx.afterCall("DONE");
        if (isActivity) {
            ctx.setSerializationTarget(FndRecordFormat.CLIENT);
        }
        ctx.getConnectionList().close();
        ctx.notifyStreamManagers(true);
    }

    /**
     * Records are adjusted before afterCall so that the logged response shows the final flags.
     */
    protected void afterCall(FndAbstractRecord rec) throws IfsException {
        if (isActivity && rec != null) {
            afterActivity(rec);
        }
        afterCall();
        debugResponse(rec);
    }

    protected void afterCall(FndAbstractArray arr) throws IfsException {
        if (isActivity && arr != null) {
            afterActivity(arr);
        }
        afterCall();
        debugResponse(arr);
    }

    /**
     * The authenticated caller is set first, then the header bytes are parsed into the same
     * current context.
     */
    protected FndJ2eeContext initContext(byte[] inHeader) throws IfsException {
        FndJ2eeContext ctx = FndJ2eeContext.getCurrentJ2eeContext();
        setCallerAsApplicationUser(ctx);
        FndBufferUtil.parseRecord(inHeader, ctx);
        return ctx;
    }

    /**
     * Any IfsException rolls back before it is rethrown, so the public method only has to record
     * the error.
     */
    private FndListEjbOperations listOperations(FndListEjbOperations listEjbOperations) throws IfsException {
        try {
            beforeCall(listEjbOperations, "List_Operations", FndContext.getCurrentContext());
            String[] operations = getOperations();
            for (String operationName : operations) {
                FndEjbOperation operation = new FndEjbOperation();
                operation.name.setValue(operationName);
                listEjbOperations.operations.add(operation);
            }
            afterCall(listEjbOperations);
            return listEjbOperations;
        } catch (ifs.fnd.base.IfsException ex) {
            rollback();
            throw ex;
        }
    }

    /**
     * With NOT_SUPPORTED, getTransction gives this call no framework transaction.
     */
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    @PermitAll
    public FndInvocationResult listOperations(byte[] inHeader,
                                              byte[] inBody) {
        FndInvocationResult result = new FndInvocationResult();
        try {
            initContext(inHeader);
            FndSkeletonParameter outBody = new FndSkeletonParameter();
            FndListEjbOperations inRecord = new FndListEjbOperations();
            FndSerializationUtil.parseRecord(inBody, inRecord);
            FndListEjbOperations outRecord = listOperations(inRecord);
            outBody.value = FndSerializationUtil.formatRecord(outRecord);
            result.setOutBody(outBody);
        } catch (ifs.fnd.base.IfsException ex) {
            // Errors still fall through to formatResponse, so a header with the error message is
            // always returned.
            abort(result, inBody, ex);
        }
        formatResponse(result);
        return result;
    }

    /**
     * When the external body type is 1, the body type is set to "XML" before the context is
     * written to the response header. If formatting fails, a rollback is done and no header is
     * set.
     */
    protected void formatResponse(FndInvocationResult result) {
        try {
            FndServerContext ctx = FndServerContext.getCurrentServerContext();
            if (ctx.getExternalBodyType() == 1) {
                ctx.setBodyType("XML");
            }
            FndSkeletonParameter outHeader = new FndSkeletonParameter();
            outHeader.value = FndBufferUtil.formatRecord(ctx);
            result.setOutHeader(outHeader);
        } catch (ifs.fnd.base.IfsException e) {
            rollback();
        }
    }

    /**
     * The error is logged only when debug logging is on. The input body is echoed back as the
     * output body when a result is given.
     */
    protected void abort(FndInvocationResult result, byte[] inBody, IfsException error) {
        if (log.debug) {
            log.error(error, "Aborting execution.");
        }
        rollback();
        FndContext.getCurrentContext().setErrorMessage(error);
        if(result != null){
            result.setOutBody(inBody);
        }
    }

    /**
     * Stack traces are shown only when debugging is allowed. Stream managers are told of failure,
     * and their SystemException is only logged. setRollbackOnly throws IllegalStateException when
     * no transaction is active, for example under NOT_SUPPORTED as in listOperations, and that is
     * logged and ignored.
     */
    @Override
    protected void rollback() {
        FndServerContext ctx = FndServerContext.getCurrentServerContext();
        ctx.setShowStack(ctx.isDebuggingAllowed());
        try {
            ctx.afterCall("ERROR");
            try {
                ctx.notifyStreamManagers(false);
            } catch (SystemException ex) {
                if (log.warning) {
                    log.warning(ex, "Ignored error during transaction rollback");
                }
            }
            sessionContext.setRollbackOnly();
            if (log.info) {
                log.info("Transaction rolled back");
            }
        } catch (IllegalStateException ex) {
            if (log.info) {
                log.info("Ignored IllegalStateException during rollback(): &1", ex.toString());
            }
        }
    }

    /**
     * Walks the record tree and resets attribute flags for the client, recursing into arrays and
     * non-null aggregates.
     */
    private void afterActivity(FndAbstractRecord rec) {
        boolean isNewRecord = (rec.getState() == FndRecordState.NEW_RECORD);
        int count = rec.getAttributeCount();
        for (int i = 0; i < count; i++) {
            FndAttribute attr = rec.getAttribute(i);

            // Non-compound attributes that are mandatory or not updatable are made existent even
            // if unset, so they are always serialized.
            if (!attr.exist() && !attr.isCompound() && (attr.isMandatory() || !attr.isUpdateAllowed())) {
                attr.setExistent();
            }
            if (attr.exist()) {
                if (attr.getType() == FndAttributeType.ARRAY) {
                    FndAbstractArray arr = (FndAbstractArray) attr;
                    afterActivity(arr);
                } else if (attr.getType() == FndAttributeType.AGGREGATE) {
                    FndAbstractAggregate agg = (FndAbstractAggregate) attr;
                    if (!agg.isNull()) {
                        FndAbstractRecord elem = FndAttributeInternals.internalGetRecord(agg);
                        if (elem != null) {
                            afterActivity(elem);
                        }
                    }
                } else {
                    // On a new record, a mandatory, non-updatable attribute that is not
                    // server-generated becomes updatable. The continue skips the later rules.
                    if (isNewRecord && !attr.isUpdateAllowed() && !attr.getMeta().isServerGenerated() && attr.isMandatory()) {
                        attr.setUpdateAllowed(true);
                        continue;
                    }

                    // Mandatory server-generated attributes are marked not mandatory.
                    if (attr.isMandatory() && attr.getMeta().isServerGenerated()) {
                        attr.setMandatory(false);
                        continue;
                    }
                    // Generic references that reach this point are removed from the response.
                    if (attr instanceof FndGenericReference) {
                        attr.setNonExistent();
                    }
                }
            }
        }
    }

    private void afterActivity(FndAbstractArray arr) {
        for (int i = 0; i < arr.size(); i++) {
            FndAbstractRecord elem = FndAttributeInternals.internalGet(arr, i);
            afterActivity(elem);
        }
    }
}
