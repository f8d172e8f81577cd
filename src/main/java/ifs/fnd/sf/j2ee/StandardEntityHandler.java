package ifs.fnd.sf.j2ee;

import ifs.fnd.sf.storage.FndPlsqlStorage;
import ifs.fnd.sf.storage.FndStorage;

/**
 * Interface to a Standard_Entity_Handler bean object.
 */
public interface StandardEntityHandler extends FndStorage, FndPlsqlStorage
{
}
