package ifs.fnd.record;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines aggregates and associations.
 * This is used to implement aggregates (Single, array, and condition)
 * and associations (Reference).
 */
public abstract class FndCompoundReference implements FndSortField
{
    private FndCompoundReferenceMeta   meta;
    private List<FndAttribute>         ownAttributes;

    protected FndCompoundReference(FndCompoundReferenceMeta meta)
    {
        this.meta    = meta;
        ownAttributes = new ArrayList<FndAttribute> (4);
    }

    /**
     * Takes over an attribute into this reference.
     */
    protected void add(FndAttribute attr)
    {
        ownAttributes.add(attr);
    }

    /**
     * Assigns each attribute of this reference with the corresponding
     * attribute in the specified reference.
     * Used by all derived classes for implementing this operation.
     * @exception SystemException The references are not compatible.
     */
    protected void protectedAssign(FndCompoundReference ref) throws IfsException
    {
        // The count check compares the counts in the two metas, while the loop below walks each
        // reference's own attributes in step, one by one.
        int count = getAttributeCount();
        if (count != ref.getAttributeCount())
        {
            throw new SystemException("REFASSIGNCOUNT:Attribute count mismatch in references &1 and &2.", getFullName(),
                                      ref.getFullName());
        }
        FndAttribute.Iterator thisIterator = iterator();
        FndAttribute.Iterator refIterator  = ref.iterator();
        while (thisIterator.hasNext())
        {
            FndAttribute thisAttr = thisIterator.next();
            FndAttribute refAttr  = refIterator.next();

            if (thisAttr.getMeta().getType() != refAttr.getMeta().getType())
            {
                throw new SystemException("REFASSIGNTYPE:Attribute type mismatch in references &1 and &2.", getFullName(),
                                          ref.getFullName());
            }

            Object thisValue = thisAttr.internalGetValue();
            // An attribute that does not exist in the source reference is copied as null.
            Object refValue  = refAttr.exist() ? refAttr.internalGetValue() : null;

            // Assigns when this attribute does not exist yet or the values differ. Equal values,
            // including both null, are left untouched, so an unchanged attribute is not set again.
            if (!thisAttr.exist() || ((thisValue != null || refValue != null) &&
                                      (thisValue == null || !thisValue.equals(refValue))))
            {
                thisAttr.internalSetValue(refValue);
            }
        }
    }

    /** Includes all members of this reference to changes sets. */
    public void include()
    {
        int count = ownAttributes.size();
        for (int i = 0; i < count; i++)
        {
            ownAttributes.get(i).include();
        }
    }

    public String getName()
    {
        return meta.getName();
    }

    public String getFullName()
    {
        // With no attributes in the meta, there is no record to qualify the name with.
        if (getAttributeCount() == 0)
        {
            return getName();
        }
        // The parent record of the first own attribute qualifies the name, e.g. record "ORDER" and
        // reference "CUST" give "ORDER.CUST".
        FndAbstractRecord rec = iterator().next().getParentRecord();
        if (rec == null)
        {
            return getName();
        }
        return rec.getName() + '.' + getName();
    }

    /**
     * Returns true if at least one of the attributes in the reference
     * is null.
     */
    public boolean isNull()
    {
        // An empty reference is never null.
        FndAttribute.Iterator attrIterator = iterator();
        while (attrIterator.hasNext())
        {
            if (attrIterator.next().isNull())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if at least one of the attributes in the
     * reference is dirty.
     */
    public boolean isDirty()
    {
        // An empty reference is never dirty.
        FndAttribute.Iterator attrIterator = iterator();
        while (attrIterator.hasNext())
        {
            if (attrIterator.next().isDirty())
            {
                return true;
            }
        }
        return false;
    }

    /** Tells if the specified attribute belongs to this group. */
    public boolean contains(FndAttribute attr)
    {
        int count = getOwnAttributeCount();
        for (int i = 0; i < count; i++)
        {
            // Matches by identity, not by value.
            if (attr == getOwnAttribute(i))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines if all constituents of this reference have the same value
     * as the constituents of another reference.
     * Throws ClassCastException if the references are of different classes.
     */
    protected boolean protectedIsEqualTo(FndCompoundReference ref)
    {
        // Both references must be of the same class before they are walked in step.
        if (getClass() != ref.getClass())
        {
            throw new ClassCastException(
                "Type mismatch is FndCompoundReference.protectedIsEqualTo: " +
                getClass().getName() + " differs from " + ref.getClass().getName());
        }

        FndAttribute.Iterator thisIterator = iterator();
        FndAttribute.Iterator refIterator  = ref.iterator();

        // Visits only as many attributes as this reference holds.
        while (thisIterator.hasNext())
        {
            FndAttribute thisAttr = thisIterator.next();
            FndAttribute refAttr  = refIterator.next();

            if (thisAttr.compareTo(refAttr) != 0)
            {
                return false;
            }
        }

        return true;
    }

    /** Returns the metadata description for this reference. */
    public FndCompoundReferenceMeta getMeta()
    {
        return meta;
    }

    /** Returns the number of attributes in this reference */
    public int getAttributeCount()
    {
        return meta.getAttributeCount();
    }

    /** Returns the number of members local to this reference */
    public int getOwnAttributeCount()
    {
        return ownAttributes.size();
    }

    /** Returns the ith local attribute of this reference. */
    public FndAttribute getOwnAttribute(int index)
    {
        return ownAttributes.get(index);
    }

    /** Returns an iterator over the attributes included in this group. */
    public FndAttribute.Iterator iterator()
    {
        return new OwnIterator();
    }

    private final class OwnIterator implements FndAttribute.Iterator
    {
        private int index = 0;
        /**
         * The count is fixed when the iterator is created, so attributes added afterwards are not
         * visited.
         */
        private int count = ownAttributes.size();

        public boolean hasNext()
        {
            return index < count;
        }

        public FndAttribute next()
        {
            return ownAttributes.get(index++);
        }
    }

    public FndAttribute.Iterator sortFieldIterator()
    {
        return iterator();
    }

    public FndSortField descending()
    {
        return new FndDescendingSortField(this);
    }

    public FndSort.Direction getSortDirection()
    {
        // References sort ascending unless wrapped by descending().
        return FndSort.ASCENDING;
    }
}
