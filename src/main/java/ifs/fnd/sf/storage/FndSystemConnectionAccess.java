package ifs.fnd.sf.storage;

import ifs.fnd.base.IfsException;

/**
 * Can be used to get a system connection from the connection manager.
 */
public interface FndSystemConnectionAccess
{
   /**
    * Called back from a server context connection manager to provide the system connection.
    * @param connection The system connection
    * @param param the parameter passed to the connection manager
    */
   void setSystemConnection(FndConnection connection, Object param) throws IfsException;
}
