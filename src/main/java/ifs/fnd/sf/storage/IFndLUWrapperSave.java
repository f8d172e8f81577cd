package ifs.fnd.sf.storage;

import ifs.fnd.base.IfsException;
import ifs.fnd.record.FndLUWrapperView;

/**
 * Interface for service classes handling FndLUWrapperView functionality.
 */
public interface IFndLUWrapperSave
{
   /**
    * Same signature as save in IFndLUWrapperHandler, for classes that only save.
    */
   public void save( FndLUWrapperView newData )         throws IfsException;
}
