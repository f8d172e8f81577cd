/*
 * Compound reference built at runtime from a given attribute list, with public typed wrappers over
 * the inherited protected assign and equality methods.
 */
package ifs.fnd.record;

import ifs.fnd.base.IfsException;

public class FndDynamicReference extends FndCompoundReference
{
	public FndDynamicReference(FndCompoundReferenceMeta ref, FndAttribute[] attributeList)
	{
		super(ref);
		
		for (int i = 0; i < attributeList.length; i++)
			add(attributeList[i]);
	}
	
	public void assign(FndDynamicReference ref) throws IfsException
	{
		protectedAssign(ref);
	}
	
	public boolean isEqualTo(FndDynamicReference ref)
	{
		return protectedIsEqualTo(ref);
	}
}
