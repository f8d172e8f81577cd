package ifs.fnd.record;

import java.io.Serializable;

/**
 * Meta information about a compound reference.
 *
 * @see FndRecordMeta
 */
public final class FndCompoundReferenceMeta implements Serializable
{
    private String             name;
    private FndAttributeMeta[] attributes;
    /**
     * The owner is also set by the aggregate constructor, and a primary key is registered on it.
     */
    private FndRecordMeta      owner;      //only needed for references
    private FndRecordMeta      referent;   //only needed for references
    private boolean            isPrimaryKey;

    /**
     * Constructor used by aggregates.
     */
    public FndCompoundReferenceMeta(FndRecordMeta owner,
                                    String name, FndAttributeMeta[] attributes)
    {
        this.owner = owner;
        this.name = name;
        this.attributes = attributes;
    }

    /**
     * Constructor used by references.
     */
    public FndCompoundReferenceMeta(FndRecordMeta owner,
                                    String name, FndAttributeMeta[] attributes,
                                    FndRecordMeta referent)
    {
        // Chains to the aggregate constructor, so owner, name and attributes are set the same way
        // for both kinds.
        this(owner, name, attributes);
        this.referent = referent;
    }

    /**
     * References only. If isPrimaryKey is true, this meta data is registered
     * as the primary key of the owner.
     */
    public FndCompoundReferenceMeta(FndRecordMeta owner,
                                    String name, FndAttributeMeta[] attributes,
                                    FndRecordMeta referent, boolean isPrimaryKey)
    {
        this(owner, name, attributes, referent);
        // The primary key is registered on the owner during construction, so the owner must be
        // non-null when isPrimaryKey is true.
        this.isPrimaryKey = isPrimaryKey;

        // Note: Associate primary key to the owner is OK, but never must be
        //       associated to the referent.

        if (isPrimaryKey) owner.setPrimaryKey(this);
    }

    /**
     * Returns the name of this group.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns true if this meta data describes the primary key
     * of the owner object for this reference meta data.
     * (Only meaningful for References).
     */
    public boolean isPrimaryKey()
    {
        return isPrimaryKey;
    }

    /** Returns the number of attributes in this group.*/
    public int getAttributeCount()
    {
        // The attribute array is required, because a null array fails here.
        return attributes.length;
    }

    /** Returns meta information about the ith attribute of this group. */
    public FndAttributeMeta getAttribute(int index)
    {
        return attributes[index];
    }

    /**
     * Returns meta information about the owner for this reference. (Only meaningful for References).
     */
    public FndRecordMeta getOwner()
    {
        return owner;
    }

    /**
     * Returns meta information about the referent for this reference. (Only meaningful for References).
     */
    public FndRecordMeta getReferent()
    {
        return referent;
    }

    /**
     * Determines if the specified meta data has the same structure
     * as this meta data, i.e. the same number of attributes and each
     * attribute matches the corresponding attribute in the specified group.
     */
    public boolean match(FndCompoundReferenceMeta x)
    {
        // The same instance always matches, without comparing attributes.
        if (this == x)
        {
            return true;
        }

        int count = getAttributeCount();

        if (count != x.getAttributeCount())
        {
            return false;
        }

        for (int i = 0; i < count; i++)
        {
            // Attributes are matched by position, so the same attributes in a different order do
            // not match.
            if (!getAttribute(i).match(x.getAttribute(i)))
            {
                return false;
            }
        }

        return true;
    }
}
