package ifs.fnd.sf.storage;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.entities.fnduser.FndUserCache;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.log.Tags;
import ifs.fnd.record.FndCompoundAttributeMeta;
import ifs.fnd.record.FndCompoundReferenceMeta;
import ifs.fnd.record.FndFilter;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndValidation;
import ifs.fnd.record.FndView;
import ifs.fnd.service.IfsProperties;
import ifs.fnd.sf.FndServerContext;
import ifs.fnd.util.SimpleStack;

import java.util.Iterator;

/** 
 * This class manages and controls basic access for a 
   framework activity of the Server Framework layer.
   It controls the activity name associated with each activity body.

   <p>
   FndAbstractHandler is the base class of server
   framework handlers. Handlers are classes whose role is to act
   as containers for framework activities.
   </p>
**/
public abstract class FndAbstractHandler {
    /** 
       A log access tag, which tags log-records that show
       activity delimiters in an IFS/Fnd Workflow
     **/
    public static final Tags FND_FLOW = new Tags("FndFlow");

    /**
     * One record per beforeCall. It is pushed on calls and popped by the matching afterCall, so
     * the two must always be paired, as the try/finally blocks in handlers do.
     */
    private static class OperationCall {
        // Contains variables used to ensure correct pushing/poping and restoring of filtermap,
        // validationmap for each operation, when one operation is calling another.

        private FndFilterMap filterMap;
        private FndFilterMap.State filterMapState;
        private FndValidationMap validationMap;
        private FndValidationMap.State validationMapState;
        private String operationName;
        private Logger log;
        private boolean topLevelActivity; // true if first operation in an activity
    }

    private final SimpleStack<OperationCall> calls = new SimpleStack<OperationCall>();

    /**
     * Valid only after beforeCall. activateFilter and activateValidation act on the maps marked by
     * the innermost call.
     */
    private OperationCall currentCall() {
        return calls.peek();
    }

    /**
     * A sentinel that differs from both null and the empty string. It means setActivityName was
     * never called. A null name skips the grant check, and an empty name is rejected as "no
     * activity".
     */
    private static final String NO_ACTIVITY_NAME = String.valueOf('\0');
    
    private String activityName = NO_ACTIVITY_NAME;

    /**
       Sets the current activity 
     **/

    protected void setActivityName(String activityName) {
	this.activityName = activityName;
    } 
    
    // Same as beforeCall(String) without an operation name
    protected void beforeCall() throws IfsException {
	beforeCall(null);
    }

    /** 
	Method to be called at the beginning of every handler method.
	<p>
	Performs security check to ensure that the current user
	is allowed to invoke the operation.
     **/
    protected void beforeCall(String operationName) throws IfsException {
        // Note: the activity grant check is skipped for entity handlers.

	FndServerContext ctx = FndServerContext.getCurrentServerContext();
	// Encryption stays on for the whole operation. afterCall sets it to false rather than
	// restoring an earlier value.
	ctx.setEncryptionEnabled(true);

        final OperationCall call = new OperationCall();

	call.log = LogMgr.getCallSequenceLogger();
	if (call.log.trace) {
	    call.log.trace("Entering &1.&2", this.getClass().getName(), operationName);
	}

	// Checking if operation is allowed to current user. This check is used when activity handling
	// is being used.
	Iterator<FndFilterCache.Entry> filters = null;
	if (!SKIP_ACTIVITY_GRANTS) {
	    // Entity handlers skip both the activity grant check and the activity tracking.
	    if (!(this instanceof FndEntityHandler)) {
		// A non-entity handler whose activity name was never set counts as a configuration error,
		// so it raises a SystemException rather than a SecurityException.
		if(NO_ACTIVITY_NAME.equals(activityName)) {
		    throw new SystemException(Texts.NOACTIVITYNAME, getClass().getName(), operationName);
		} 
		if( activityName!= null ) {
		    if("".equals(activityName)) throw new ifs.fnd.base.SecurityException(Texts.NOACTIVITY, getClass().getName(), operationName);
		    String directoryId = FndContext.getCurrentContext().getApplicationUser();
		    filters = FndUserCache.getFiltersForActivity(directoryId, activityName);
		    // A null iterator means the activity is not granted. A granted activity with no
		    // filters returns an empty iterator and passes.
		    if (filters == null) {
		        throw new ifs.fnd.base.SecurityException(Texts.NOACTIVITYGRANT, directoryId, activityName);
		    }
                    // Only the outermost activity call marks the context. Nested calls keep
                    // topLevelActivity false, so their afterCall leaves the flag alone.
                    if (!ctx.isInsideActivity()) {
                        ctx.setInsideActivity(true);
                        call.topLevelActivity = true;
                    }
	        }


	    }
	} else {
	    // With grants skipped, valid activity names still get inside-activity tracking, but there
	    // is no security check.
	    if (activityName != null && !activityName.equals(NO_ACTIVITY_NAME) && !activityName.equals("")
	        && !ctx.isInsideActivity()) {
	        ctx.setInsideActivity(true);
	        call.topLevelActivity = true;
	    }
	}

        // Save current record limiter settings
        call.filterMap = ctx.getFilterMap();
        // These marks are taken before any filter is added. The reset in afterCall then drops both
        // the grant filters and any filters added through activateFilter during this call.
        call.filterMapState = call.filterMap.mark();
        call.validationMap = ctx.getValidationMap();
        call.validationMapState = call.validationMap.mark();

        call.operationName = operationName;
        // The call is pushed before the grant filters are added, so currentCall() below is this
        // call.
        calls.push(call);

        if (filters != null) {
            while (filters.hasNext()) {
                FndFilterCache.Entry entry = filters.next();
                currentCall().filterMap.addFilter(entry);
            }
        }
	if (call.topLevelActivity) {
	    if (call.log.trace)
		call.log.trace(FND_FLOW, "Enter activity [&1]", activityName);
	    ctx.setActivityOperation(activityName, operationName);
	}
    }

    /** 
	Method to be called at the end of every handler method.
	<p>
	Resets the security context to the state before call, to
        ensure that any side effects of beforeCall() are removed
        to prevent propagation into other operations.
     **/
    protected void afterCall() throws SystemException {
	FndServerContext ctx = FndServerContext.getCurrentServerContext();
	ctx.setEncryptionEnabled(false);

        // This pops the innermost call on this handler instance. It must match the latest
        // beforeCall, or the wrong marks get restored.
        final OperationCall call = calls.pop();

	if (call.log.trace) {
	    call.log.trace("Exiting &1.&2", this.getClass().getName(), call.operationName);
        }
        // restore record limiters
        if (call.filterMapState != null) {
            call.filterMap.reset(call.filterMapState);
        }

        if (call.validationMapState != null) {
            call.validationMap.reset(call.validationMapState);
        }

	// Only the call that set inside-activity clears it, together with the activity operation it
	// set.
	if (call.topLevelActivity) {
	    ctx.setInsideActivity(false);
	    ctx.setActivityOperation(null, null);
	
	    if (call.log.trace) {
		call.log.trace("   Login_SYS.Init_Fnd_Session_ calls = &1(&2)", ctx.getInitFndSessionDbCount(), ctx.getInitFndSessionCount());
	    }
	}
    }

    /**
     * Activates filter to limit records returned one c/s call.
     */
    protected void activateFilter(FndRecordMeta metaView, FndFilter filter) {
        currentCall().filterMap.addFilter(metaView, filter);
    }

    /**
     * Activates filter to limit records returned one c/s call.
     */
    protected void activateFilter(FndCompoundAttributeMeta metaAttr, FndFilter filter) {
        currentCall().filterMap.addFilter(metaAttr, filter);
    }

    /**
     * Activates filter to limit records returned one c/s call.
     */
    protected void activateFilter(FndCompoundReferenceMeta metaRef, FndFilter filter) {
        currentCall().filterMap.addFilter(metaRef, filter);
    }

    /**
     * Activate additional validation rules one c/s call by overriding the standard
     * server side view validation.
     */
    protected <V extends FndView> void activateValidation(FndValidation<V> rules) {
        currentCall().validationMap.addRules(rules);
    }
    
    /**
     * Checks if the given activity is granted to the given user.
     * Does nothing if activity grant security is disabled.
     * 
     * @throws IfsException if the activity is not granted
     */
    static public void checkActivityGranted(String directoryId, String activityName) throws IfsException {
        final Logger log = LogMgr.getSecurityLogger();
        if (SKIP_ACTIVITY_GRANTS) {
            if (log.warning) {
                log.warning("Activity grant security disabled!");
            }
            return;
        }
         
        // Reached only when grants are enforced. The result is logged at trace level before a
        // denial throws.
        final boolean ok = FndUserCache.isActivityGranted(directoryId, activityName);
         
        if (log.trace){
            log.trace("FndAbstractHandler: Checking if activity " + activityName +  " is granted to user " + directoryId + ": " + ok );
        }
        if (!ok) {
            throw new ifs.fnd.base.SecurityException(Texts.NOACTIVITYGRANT, directoryId, activityName);
        }
    }

    /**
     * Read once when the class is initialised, so later changes to the property are not seen by
     * this class.
     */
    private static final boolean SKIP_ACTIVITY_GRANTS = 
	    IfsProperties.getSnapshot().getProperty("fnd.skipActivityGrants", false);

    /**
     * Method to check if activity grant security is enabled.
     * If the server property fnd.skipActivityGrants is set then all activity grants will be allowed 
     * regardless. 
     */
    public static boolean isCheckingActivityGrantsOn() {
	return !SKIP_ACTIVITY_GRANTS;
    }
}
