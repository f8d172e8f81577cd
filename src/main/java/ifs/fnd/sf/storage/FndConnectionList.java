package ifs.fnd.sf.storage;

import ifs.fnd.base.SystemException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.service.Util;

import java.util.List;

/**
 * This class contains the list of connections for a server context request processing.
 * 
 * The purpose of this class is to collect the successive closing of connections to a single point.
 * Closing the list calls close() on every member connection, in reverse order of addition.
 */
public class FndConnectionList {

    private final Logger log;

    private final List<FndConnection> list = Util.newArrayList();

    public FndConnectionList() {
        log = LogMgr.getDatabaseLogger();
    }

    void add(FndConnection c) {
        list.add(c);
        if (log.debug)
            log.debug("Adding connection: &1 COUNT=&2", c.toString(), String.valueOf(list.size()));
    }

    void remove(FndConnection c) {
        int ix = list.indexOf(c);
        if (ix >= 0)
            list.remove(ix);
        if (log.debug)
            log.debug("Removing connection: &1 &2", c.toString(), ix < 0 ? "NOT FOUND" : "REMOVED");
    }

    public void close() throws SystemException {
        if (log.debug)
            log.debug("Closing connection list: COUNT=&1", String.valueOf(list.size()));
        SystemException error = null;
        // Counting down by index lets a close() that removes its own entry from this list leave
        // the entries still to be visited unshifted. Later failures do not stop the loop.
        for (int i = list.size() - 1; i >= 0; i--) {
            FndConnection c = list.get(i);
            try {
                c.close();
            } catch (SystemException any) {
                error = any;
            }
        }
        // Cleared even when a close failed. Only the last error caught is thrown.
        list.clear();
        if (error != null) {
            if (log.debug)
                log.debug("Closing connection list: ERROR: &1", error.toString());
            throw error;
        }
    }

    public int size() {
        return list.size();
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
