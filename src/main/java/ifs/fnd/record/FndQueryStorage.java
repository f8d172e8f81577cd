package ifs.fnd.record;

import ifs.fnd.base.IfsException;

/**
 * A data storage that can return the result of a query.
 * 
 */
public interface FndQueryStorage
{
    /**
     * Retrieves the result data for a query.
     * 
     * @param query
     *            the Query Record which is used for querying the data storage
     */
    FndAbstractArray query(FndQueryRecord query) throws IfsException;
}
