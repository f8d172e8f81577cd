package ifs.fnd.record;

/**
 * An attribute rule.
 */
public final class FndAttributeRule
{
    /**
     * Which attribute does this rule apply to? (Note, not FndAttribute, but
     * FndAttributeMeta.)
     */
    private final FndAttributeMeta attributeMeta;
    
    /**
     * Which rules apply?
     */
    private final int flags;
    
    
    /**
     * flags uses the FndAttributeMeta flag bits. applyRules() reads only UPDATE_ALLOWED and
     * MANDATORY.
     */
    public FndAttributeRule(FndAttributeMeta attribute, int flags)
    {
        this.attributeMeta = attribute;
        this.flags = flags;
    }
    
    
    /**
     * Get the FndAttributeMeta that is bound to this FndAttributeRule.
     */
    FndAttributeMeta getMetaAttribute()
    {
        return attributeMeta;
    }
    
    
    /**
     * Is the specified flag set?
     *
     * @param flag the flag to check for
     * @return true iff the flag is set
     */
    private boolean isFlagSet(int flag)
    {
        return ((flags & flag) != 0);
    }
    
    
    /**
     * Apply the rules to the given attribute and, recursively, to the
     * attributes of any records it contains.
     */
    void applyRules(FndAttribute attr)
    {
        FndAttributeMeta meta = attr.getMeta();
        // A compound meta is reduced to its root so that match() compares against the identity
        // that the rule's meta shares.
        if (meta instanceof FndCompoundAttributeMeta)
            meta = ((FndCompoundAttributeMeta)meta).getRootMeta();
        if (meta.match(attributeMeta))
        {
            // Update-allowed is applied only to installed attributes, while mandatory is applied
            // always. Both are set true or false, so a missing bit clears the property.
            if (!attr.isNotInstalled())
                attr.setUpdateAllowed(isFlagSet(FndAttributeMeta.UPDATE_ALLOWED));
            attr.setMandatory(isFlagSet(FndAttributeMeta.MANDATORY));
        }
        // Recurse into arrays and aggregates
        if (attr.isCompound() && !attr.isNull())
        {
            // Null compounds are skipped. Every attribute of every record is visited, at any
            // depth.
            if (attr instanceof FndAbstractArray)
            {
                FndAbstractArray arr = (FndAbstractArray)attr;
                for (int i = 0; i < arr.size(); i++)
                {
                    FndAbstractRecord rec = arr.internalGet(i);
                    int attrCount = rec.getAttributeCount();
                    for (int j = 0; j < attrCount; j++)
                        applyRules(rec.getAttribute(j));
                }
            }
            else if (attr instanceof FndAbstractAggregate)
            {
                FndAbstractAggregate agg = (FndAbstractAggregate)attr;
                FndAbstractRecord rec = agg.internalGetRecord();
                // An aggregate without a record has nothing to recurse into.
                if (rec != null)
                {
                    int attrCount = rec.getAttributeCount();
                    for (int j = 0; j < attrCount; j++)
                        applyRules(rec.getAttribute(j));
                }
            }
        }
    }
}
