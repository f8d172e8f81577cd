/*
 * Declares one callback that takes an entity view and may throw IfsException.
 */
package ifs.fnd.record;

import ifs.fnd.base.IfsException;

public interface FndPrepareStorage
{
	void getDefaults(FndBaseEntityView view) throws IfsException;
}
