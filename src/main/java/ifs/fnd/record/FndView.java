/*
 * General view record on top of FndAbstractRecord, with two conversions. transformView merges this
 * view into a given target: an attribute the target already has receives a copy of this one's
 * value, a missing one is cloned and appended, and then the target takes this view's flags, state
 * and identity. transformToRecord builds a new FndRecord with the same name, converting arrays and
 * aggregates so nested views become records too.
 */
package ifs.fnd.record;

import ifs.fnd.base.SystemException;
import ifs.fnd.internal.FndAttributeInternals;

/**
 * View class is the parent class of all views.
 */
public class FndView extends FndAbstractRecord
{
    //======================================================================
    // Constructors
    //======================================================================

    public FndView()
    {
        // With assertions enabled this constructor throws AssertionError; views are meant to be
        // built from a name or a meta.
        assert (false);
    }

    public FndView(String name)
    {
        super(new FndRecordMeta(name));
    }

    public FndView(FndRecordMeta meta)
    {
        super(meta);
    }

    
    
    //======================================================================
    // Overrides
    //======================================================================
    public FndAbstractRecord newInstance()
    {
        // The new instance gets this view's meta reference.
        return new FndView(meta);
    }

    public FndAbstractArray newArrayInstance()
    {
        // Plain views use the untyped FndArray for their arrays.
        return new FndArray();
    }

    protected void transformView(FndView to) throws SystemException
    {
        // A null target is ignored without error.
        if (to == null)
            return;

        try
        {
            for (int i = 0, attrCount = getAttributeCount(); i < attrCount; i++)
            {
                FndAttribute fromAttr = getAttribute(i);
                // The target is searched for its counterpart of this attribute; null means the
                // target lacks it.
                FndAttribute toAttr = to.getAttribute(fromAttr);

                if (toAttr != null)
                    fromAttr.copy(toAttr, false);
                else
                {
                    FndAttribute attr = (FndAttribute)fromAttr.clone();
                    to.add(attr);
                    // A cloned compound attribute is reconnected to the target view so it refers
                    // to its new parent.
                    if (attr instanceof FndCompoundAttribute)
                        ((FndCompoundAttribute)attr).reconnect(to);
                }
            }
            // After the attributes, the target also takes this view's flags, state and identity.
            to.setFlags(this);
            to.setState(getState());
            to.setIdentity(getIdentity());
        }
        catch (CloneNotSupportedException e)
        {
            // A clone failure is wrapped in a SystemException that names both views.
            throw new SystemException(e, "TRANSFORMVIEW:Failed transforming view &1 to &2", getName(), to.getName());
        }
    }

    /**
     * Creates and returns an instance of FndRecord, based on the attributes of this view.
     * 
     * @return a FndRecord instance
     */
    public FndRecord transformToRecord() throws SystemException
    {
        FndRecord to = new FndRecord(getName());

        for (int i = 0, attrCount = getAttributeCount(); i < attrCount; i++)
        {
            FndAttribute attr = getAttribute(i);

            // An array converts itself, so nested views in it become records as well.
            if (attr instanceof FndAbstractArray)
                attr = ((FndAbstractArray)attr).transformToRecordArray(); // recursive
            else if (attr instanceof FndAbstractAggregate)
            {
                FndAbstractRecord record = FndAttributeInternals.internalGetRecord((FndAbstractAggregate)attr);
                // A new FndAggregate with the same name is built, so the new record does not hold
                // this view's aggregate object.
                attr = new FndAggregate(attr.getName());
                
                if (record instanceof FndView)
                    // else it is FndRecord
                    record = ((FndView)record).transformToRecord(); // recursive
                
                // The nested record, converted if it was a view, is attached to the new aggregate.
                FndAttributeInternals.internalSetRecord((FndAbstractAggregate)attr, record);
            }
            // Any other attribute is passed to add as it stands.
            to.add(attr);
        }
        // Flags, state and identity come from this view, as in transformView.
        to.setFlags(this);
        to.setState(getState());
        to.setIdentity(getIdentity());

        return to;
    }
}
