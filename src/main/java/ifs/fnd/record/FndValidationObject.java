/*
 * Base for validation objects: the protected constructor limits creation to subclasses and this
 * package, and a helper raises creation errors.
 */
package ifs.fnd.record;

import ifs.fnd.base.SystemException;

/**
 * Base class for validation objects.
 */
public class FndValidationObject
{
    protected FndValidationObject()
    {
    }
	
    /**
     * Always throws, so it never returns normally.
     */
    protected static void throwErrorCreatingException(String reason) throws SystemException
    {
        throw new SystemException("ERRORCREATING: Error while creating validation object. Reason: '&1'", reason);
    }
}
