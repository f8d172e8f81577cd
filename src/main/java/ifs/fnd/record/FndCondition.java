/*
 * A query-state view that joins two sub-records, held in the left and right compound items, under
 * a category string of AND or OR. The and and or methods build a new condition with this as left
 * and the argument as right, so a.and(b).or(c) nests as OR(AND(a, b), c). The transient owner
 * links a nested condition to the record above it, and findOwnerRecord follows these links upward.
 */
package ifs.fnd.record;

import ifs.fnd.base.ApplicationException;
import ifs.fnd.base.IfsRuntimeException;

/** A compound condition bounding a right hand side and a left hand side with a category. */
public class FndCondition extends FndView
{
    private final static FndRecordMeta    VIEW_META     = new FndRecordMeta("__COMPOUND");
    private final static FndAttributeMeta CATEGORY_META = new FndAttributeMeta("CATEGORY");
    private final static FndAttributeMeta LEFT_META     = new FndAttributeMeta("LEFT");
    private final static FndAttributeMeta RIGHT_META    = new FndAttributeMeta("RIGHT");

    private final static String CATEGORY_OR  = "OR";
    private final static String CATEGORY_AND = "AND";

    public final FndAlpha        category = new FndAlpha(CATEGORY_META);
    public final FndCompoundItem left     = new FndCompoundItem(LEFT_META);
    public final FndCompoundItem right    = new FndCompoundItem(RIGHT_META);

    private transient FndAbstractRecord owner;

    /** Constructs a new record. */
    public FndCondition()
    {
        super(VIEW_META);
        add(category);
        add(left);
        add(right);

        setState(FndRecordState.QUERY_RECORD);
    }

    /** Constructs a new record with a specified view meta. */
    protected FndCondition(FndRecordMeta meta)
    {
        super(meta);
        add(category);
        add(left);
        add(right);

        setState(FndRecordState.QUERY_RECORD);
    }

    /**
     * Adds none of category, left or right, so a subclass built through this constructor registers
     * its own attributes.
     */
    protected FndCondition(boolean init, FndRecordMeta meta)
    {
        super(meta);

        setState(FndRecordState.QUERY_RECORD);
    }

    final void setOwner(FndAbstractRecord owner)
    {
        this.owner = owner;
    }

    /**
     * Returns a new FndCondition instance.
     */
    @Override
    public FndAbstractRecord newInstance()
    {
        return new FndCondition();
    }

    /**
     * Combines two conditions into a new.
     */
    private FndCondition combine(FndCondition condition, String categoryValue)
    {
        // Passing each sub-condition to setRecord also sets its owner to the item's parent record,
        // which keeps the chain intact for findOwnerRecord.
        FndCondition newcond = new FndCondition();
        try
        {
            newcond.left.setRecord(this);
            newcond.right.setRecord(condition);
            newcond.category.setValue(categoryValue);
            return newcond;
        }
        catch (ApplicationException e)
        {
            // Wrapped in an unchecked exception so that the and and or methods need no throws
            // clause.
            throw new IfsRuntimeException(e, "CONDCOMBINE:Error combining conditions");
        }
    }

    public FndCondition and(FndCondition condition)
    {
        return combine(condition, CATEGORY_AND);
    }

    public FndCondition or(FndCondition condition)
    {
        return combine(condition, CATEGORY_OR);
    }

    /**
     * Walks up through nested conditions and stops at the first owner that is not a condition. It
     * returns null if no owner was set.
     */
    final FndAbstractRecord findOwnerRecord()
    {
        if (owner instanceof FndCondition)
        {
            return ((FndCondition)owner).findOwnerRecord();
        }
        else
        {
            return owner;
        }
    }
}
