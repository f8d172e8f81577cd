package ifs.fnd.record;

/**
 * Wraps a sort field so that it sorts in descending order.
 */
public class FndDescendingSortField implements FndSortField
{
    private FndSortField sortField;

    public FndDescendingSortField(FndSortField sortField)
    {
        this.sortField = sortField;
    }

    public FndAttribute.Iterator sortFieldIterator()
    {
        // Sorts on the same attributes as the wrapped field, only in reverse.
        return sortField.sortFieldIterator();
    }

    public FndSortField descending()
    {
        // Already descending, so calling descending() again does not flip back to ascending.
        return this;
    }

    public FndSort.Direction getSortDirection()
    {
        return FndSort.DESCENDING;
    }
}
