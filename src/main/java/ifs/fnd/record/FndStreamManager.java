package ifs.fnd.record;

import ifs.fnd.base.SystemException;

/**
 * Interface for objects which manages the lifecycle of a blob/clob stream.
 */
public interface FndStreamManager extends AutoCloseable
{
   /**
    * Called when the job is finished (closed)
    * 
    *
    * @param success Boolean. True/false value if job was performed or not.
    * @throws SystemException - When the manager failed to close. 
    */
   void done(boolean success) throws SystemException;
   
   /**
    * Narrowed to SystemException so try-with-resources callers need not catch a general Exception.
    */
   @Override
   void close() throws SystemException;
}
