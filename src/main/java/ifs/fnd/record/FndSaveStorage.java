package ifs.fnd.record;

import ifs.fnd.base.IfsException;

/*
 * A storage mechanism for saving information for later access.
 */
public interface FndSaveStorage
{
   /*
    * Save a backup of the original view passed in.
    */
   void save(FndBaseEntityView entityView) throws IfsException;
}
