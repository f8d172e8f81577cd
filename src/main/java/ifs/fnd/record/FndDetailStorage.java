/*
 * Storage contract: saves a whole entity view and answers record queries.
 */
package ifs.fnd.record;

import ifs.fnd.base.IfsException;

public interface FndDetailStorage 
{
	void					save(FndBaseEntityView entity) throws IfsException;

	FndAbstractArray		query( FndQueryRecord aQueryRecord ) throws IfsException;
}
