package ifs.fnd.record;

import ifs.fnd.base.SystemException;

/**
 * Interface to be implemented when building advanced queries.
 */
public interface FndAdvancedQueryInterface
{
   /**
    * Returns the group-by part of an advanced query. It may fail with SystemException.
    */
   String getGroupBy() throws SystemException;
}
