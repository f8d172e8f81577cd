/*
 * Declares the operations a service supplies for an FndLUWrapperView: a query that takes a query
 * record and returns an array, plus save, exist, populate, get and prepare, each taking a view and
 * returning a view, a flag or nothing, and each able to throw IfsException.
 */
package ifs.fnd.sf.storage;

import ifs.fnd.base.IfsException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndLUWrapperView;
import ifs.fnd.record.FndQueryRecord;

/**
 * Interface for service classes handling FndLUWrapperView functionality.
 */
public interface IFndLUWrapperHandler
{
   public FndAbstractArray query( FndQueryRecord spec ) throws IfsException;
   public void save( FndLUWrapperView newData )         throws IfsException;
   public boolean exist( FndLUWrapperView params )      throws IfsException;
   public FndLUWrapperView populate( FndLUWrapperView view )  throws IfsException;
   public FndLUWrapperView get( FndLUWrapperView params )     throws IfsException;
   public void prepare( FndLUWrapperView newData )      throws IfsException;
}
