/*
 * Wraps one JDBC connection for the server framework, records it in the current server context's
 * connection list on creation, and keeps flags for PL/SQL use, the Fnd user and a failed session
 * initialization. close either hands the wrapper back to its connection manager, when one is set,
 * or takes it out of the list and closes the JDBC connection itself. Statements are created
 * through the server framework for this wrapper.
 */
package ifs.fnd.sf.storage;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.sf.FndServerContext;
import ifs.fnd.sf.FndServerFramework;

import java.sql.Connection;
import java.sql.SQLException;

public class FndConnection implements AutoCloseable {

    protected Connection c = null;
    private boolean plsqlConnection = false;
    private FndConnectionManager mgr;
    private String fndUser;
    private boolean initFndSessionFailed = false;
    
    protected int statementExecutionTimeout = 0;

    /**
     * Needs a current server context, since the wrapper is added to its connection list here.
     */
    public FndConnection(Connection c) {
        this.c = c;
        addToFndConnectionList();
        Logger log = LogMgr.getDatabaseLogger();
        if (log.trace) {
            log.trace("Created connection &1(&2)", this.toString(), c.toString());
        }
    }

    int getStatementExecutionTimeout() {
        return statementExecutionTimeout;
    }

    /**
     * Empty in this class, as is setInitialized.
     */
    void checkFatalError(SQLException e) {
    }

    protected void setInitFndSessionFailed() {
        initFndSessionFailed = true;
    }

    protected boolean initFndSessionFailed() {
        return initFndSessionFailed;
    }

    /**
     * Always false in this class, so callers see the connection as not yet initialized.
     */
    protected boolean isInitialized(String user, String fndbasLangCode, String trace, String appOwner) {
        return false;
    }

    protected void setInitialized(String user, String fndbasLangCode, String trace, String appOwner) {
    }

    protected void addToFndConnectionList() {
        FndServerContext.getCurrentServerContext().getConnectionList().add(this);
    }

    protected void setPlsqlConnection() {
        plsqlConnection = true;
    }

    public boolean isPlsqlConnection() {
        return plsqlConnection;
    }

    protected void setConnectionManager(FndConnectionManager mgr) {
        this.mgr = mgr;
    }

    protected Connection getConnection() {
        return c;
    }

    protected void setFndUser(String fndUser) {
        this.fndUser = fndUser;
    }

    public String getFndUser() {
        return fndUser;
    }

    @Override
    public void close() throws SystemException {
        Logger log = LogMgr.getDatabaseLogger();
        // The Fnd user is cleared first, whichever path closes the connection.
        fndUser = null;
        try {
            if (mgr != null) {
                mgr.returnConnection(this);
            } else {
                // Without a manager the wrapper removes itself from the list; the list's own close
                // walks backward by index, so this removal during that loop skips no other
                // element.
                FndServerContext.getCurrentServerContext().getConnectionList().remove(this);
                // An already closed JDBC connection is left alone.
                if (c != null && !c.isClosed()) {
                    if (log.trace)
                        log.trace("FndConnection: Closing connection &1", this.toString());
                    c.close();
                }
            }
        } catch (IfsException | SQLException e) {
            // Both manager and JDBC failures surface as one SystemException.
            throw new SystemException(e, "DBCLOSEFAIL:Failed closing database connection");
        }
    }

    public FndStatement createStatement() {
        FndStatement stmt = FndServerFramework.getServerFramework().newStatement(this);
        Logger log = LogMgr.getDatabaseLogger();
        if (log.trace) {
            log.trace("Creating statement &1", stmt.toString());
        }
        return stmt;
    }
}
