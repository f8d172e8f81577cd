/*
 * Compound reference built from its metadata plus any number of attributes, each added in argument
 * order.
 */
package ifs.fnd.record;

public class FndUntypedCompoundReference extends FndCompoundReference
{
    public FndUntypedCompoundReference(FndCompoundReferenceMeta meta, FndAttribute... attributes)
    {
        super(meta);
        
        for (FndAttribute attr : attributes)
            add(attr);
    }
}
