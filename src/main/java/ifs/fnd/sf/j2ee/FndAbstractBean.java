/*
 * Wraps every business method of a session bean in an interceptor that sets up the framework call
 * context, records nested EJB calls on a method stack and picks the framework transaction each
 * call joins. Activity beans are the entry points: they take the context from the last argument or
 * build a new one, set the authenticated caller as application user and make it current. Other
 * beans reuse the context that is already current. After each call the method is popped, and the
 * current context is cleared when an activity bean leaves an empty stack.
 */
package ifs.fnd.sf.j2ee;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.FndFramework;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.base.capability.ApplicationCapability;
import ifs.fnd.capability.CapabilitySet;
import ifs.fnd.entities.fnduser.FndUserCache;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.log.Tags;
import ifs.fnd.sf.storage.FndAbstractHandler;
import ifs.fnd.sf.storage.FndTransaction;

import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.TransactionAttribute;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.sql.DataSource;

public abstract class FndAbstractBean {
    private static final Tags FND_FLOW = FndAbstractHandler.FND_FLOW;
    protected Logger log;
    protected Logger clsLog;

    @Resource
    protected SessionContext sessionContext;

    protected FndAbstractBean() {
        log = LogMgr.getFrameworkLogger();
        clsLog = LogMgr.getClassLogger(FndAbstractBean.class);
        if (clsLog.debug) {
            clsLog.debug("Created bean [&1]", getClass().getName());
        }
    }

    /**
     * Read once when the bean is built, so it is null if FndDataSource.init has not run yet, and a
     * later init does not update this bean.
     */
    protected final DataSource ds = FndDataSource.FNDBAS.getDataSource();

    public DataSource getDataSource() throws SystemException {
        return ds;
    }

    protected SessionContext getSessionContext() {
        return sessionContext;
    }

    @AroundInvoke
    private Object aroundInvoke(InvocationContext ctx) throws Exception {
        // Loggers are fetched again on each call, replacing the ones set in the constructor.
        log = LogMgr.getFrameworkLogger();
        clsLog = LogMgr.getClassLogger(FndAbstractBean.class);
        Object[] params = ctx.getParameters();
        FndJ2eeContext fndctx;
        if (this instanceof FndActivityBean) {
            // Activity methods are expected to take at least one argument, since the context or
            // parameter map is taken from the last one.
            Object lastParam = params[params.length - 1];
            if (lastParam instanceof FndContext) {
                // The cast needs the passed context to be the J2EE kind; any other FndContext
                // fails here.
                fndctx = (FndJ2eeContext) lastParam;
                setCallerAsApplicationUser(fndctx);
                FndContext.setCurrentContext(fndctx);
            } else {
                fndctx = (FndJ2eeContext) FndFramework.getFramework().newContext();
                setCallerAsApplicationUser(fndctx);
                FndContext.setCurrentContext(fndctx);
                if (lastParam instanceof Map) {
                    // Supported capabilities are passed in the parameter map
                    Map<String, Object> paramMap = (Map<String, Object>) lastParam;
                    // The capability set is rebuilt from the raw bytes stored under the
                    // CAPABILITIES key of the map.
                    byte[] capabilities = (byte[]) paramMap.get("CAPABILITIES");
                    fndctx.setSupportedCapabilities(CapabilitySet.fromByteArray(capabilities, ApplicationCapability.class));
                }
            }
        } else {
            // Non-activity beans run inside a call an activity bean has already set up, so they
            // reuse its current context.
            fndctx = FndJ2eeContext.getCurrentJ2eeContext();
        }
        // The stack depth is the nesting level: 0 for a top-level call and 1 for a bean called
        // from it.
        int ejbLevel = fndctx.getMethodStackSize();
        // The indent is only built for tracing and is one space per level, so level 3 gives three
        // spaces.
        String ejbIndent = (log.trace ? "               ".substring(0, ejbLevel) : null);
        FndEjbMethod method = new FndEjbMethod(this, ctx.getMethod());
        // The caller is the method on top of the stack before this one is pushed, so the
        // transaction is chosen from its transaction.
        FndTransaction t = getTransction(fndctx.getCurrentEjbMethod(), method);
        method.setFndTransaction(t);

        // Session-init counters are reset only at the top level, so a trace at exit covers the
        // whole operation.
        if (ejbLevel == 0) {
            fndctx.clearInitFndSessionCounters();
        }
        fndctx.pushCurrentMethod(method);
        if (log.trace) {
            log.trace(FND_FLOW, "[&1] &2Enter EJB method &3", ejbLevel, ejbIndent, method);
        }
        // The DEBUGGER privilege is checked once per context, only on activity beans. If the check
        // fails, the user is treated as not granted.
        if (!fndctx.isDebuggerRoleGrantedSet() && this instanceof FndActivityBean) {
            try {
                fndctx.setDebuggerRoleGranted(FndUserCache.isSystemPrivilegeGranted("DEBUGGER"));
            } catch (IfsException e) {
                fndctx.setDebuggerRoleGranted(false);
                log.warning("Failed checking if the user is granted the DEBUGGER system privilege");
            }
        }
        try {
            return ctx.proceed();
        } finally {
            // This runs in finally so the stack stays balanced even when the method throws.
            fndctx.popCurrentMethod(method);
            if (log.trace) {
                log.trace(FND_FLOW, "[&1] &2Exit  EJB method &3", ejbLevel, ejbIndent, method);
                if (ejbLevel == 0) {
                    log.trace(FND_FLOW, "Exit top-level operation [&1.&2]. Init_Fnd_Session calls = &3(&4)", getClass().getSimpleName(), ctx.getMethod().getName(), fndctx.getInitFndSessionDbCount(), fndctx.getInitFndSessionCount());
                }
            }
            // The context is dropped only when the outermost activity call returns, not when
            // nested beans exit.
            if (this instanceof FndActivityBean && fndctx.isMethodStackEmpty()) {
                FndContext.setCurrentContext(null);
                if (clsLog.debug) {
                    clsLog.debug("Current context cleared on exit from bean [&1]", getClass().getName());
                }
            }
        }
    }

    /**
     * The caller name comes from the container principal, and the container's "<anonymous>"
     * becomes "anonymous". An IllegalStateException from the container is turned into a
     * SecurityException.
     */
    protected void setCallerAsApplicationUser(FndJ2eeContext ctx) throws IfsException {
        try {
            String user = sessionContext.getCallerPrincipal().getName();
            if ("<anonymous>".equals(user)) {
                user = "anonymous";
            }
            ctx.setApplicationUser(user);
            if (log.debug) {
                log.debug("Current application user set to authenticated user: &1", user);
            }
        } catch (IllegalStateException ex) {
            throw new ifs.fnd.base.SecurityException(ex, Texts.FNDSESSIONBEANSEC);
        }
    }

    /**
     * Marks the container transaction for rollback. An IllegalStateException, as thrown when no
     * transaction is active, is ignored.
     */
    protected void rollback() {
        try {
            sessionContext.setRollbackOnly();
            Logger fmrLog = LogMgr.getFrameworkLogger();
            if(fmrLog.info){
                fmrLog.info("Transaction rolled back");
            }
            
        } catch (IllegalStateException ex) {
        }
    }

    /**
     * Maps the method's transaction attribute to a framework transaction. REQUIRED joins the
     * parent or starts one, and REQUIRES_NEW always starts one. MANDATORY and SUPPORTS use the
     * parent, which may be null. NOT_SUPPORTED, NEVER or no annotation give null. For example, a
     * REQUIRED method called from a NOT_SUPPORTED one gets a new transaction.
     */
    private FndTransaction getTransction(FndEjbMethod parent, FndEjbMethod child) {
        TransactionAttribute childAttr = child.getTransactionAttribute();
        if (childAttr == null) {
            return null;
        }
        FndTransaction parentTran = (parent == null ? null : parent.getFndTransaction());
        switch (childAttr.value()) {
            case REQUIRED:
                if (parentTran != null) {
                    return parentTran;
                } else {
                    return new FndTransaction();
                }
            case REQUIRES_NEW:
                return new FndTransaction();
            case MANDATORY:
                return parentTran;
            case NOT_SUPPORTED:
                return null;
            case SUPPORTS:
                return parentTran;
            case NEVER:
                return null;
        }
        throw new AssertionError();
    }
}
