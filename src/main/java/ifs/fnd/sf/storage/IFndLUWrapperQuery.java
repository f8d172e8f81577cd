package ifs.fnd.sf.storage;

import ifs.fnd.base.IfsException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndQueryRecord;

/**
 * Interface for service classes handling FndLUWrapperView functionality.
 */
public interface IFndLUWrapperQuery
{
   /**
    * Same signature as query in IFndLUWrapperHandler, for classes that only query.
    */
   public FndAbstractArray query( FndQueryRecord spec ) throws IfsException;
}
