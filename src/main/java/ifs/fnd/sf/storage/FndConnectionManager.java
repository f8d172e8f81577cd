/*
 * Declares how callers obtain PL/SQL, gateway and system database connections, how a connection is
 * handed back after use, and which database user is current.
 */
package ifs.fnd.sf.storage;

import ifs.fnd.base.IfsException;

public interface FndConnectionManager {
    public FndConnection getPlsqlConnection(String directoryId, String initFndSourceDesc) throws IfsException;

    public FndConnection getPlsqlGatewayConnection(String initFndSourceDesc) throws IfsException;

    public FndConnection getPlsqlConnection() throws IfsException;

    public void getSystemConnection(FndSystemConnectionAccess access, Object context) throws IfsException;

    public void returnConnection(FndConnection connection) throws IfsException;

    public String getCurrentDatabaseUser();
}
