/*
 * Storage contract with a single operation: importing an entity view.
 */
package ifs.fnd.record;

import ifs.fnd.base.IfsException;

public interface FndImportStorage 
{
	void					importEntity(FndBaseEntityView entity) throws IfsException;
}
