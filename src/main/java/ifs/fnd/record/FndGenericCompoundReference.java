/*
 * Compound reference whose only member is the given generic key attribute.
 */
package ifs.fnd.record;

public class FndGenericCompoundReference extends FndCompoundReference
{
	protected FndGenericCompoundReference(FndCompoundReferenceMeta meta, FndGenericReference genericKey)
	{
		super(meta);
		add(genericKey);
	}
}
