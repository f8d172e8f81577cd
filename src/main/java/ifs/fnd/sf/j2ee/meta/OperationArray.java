/*
 * Typed list of Operation records, used as the OPERATIONS attribute of Handler. Each public method
 * passes its arguments to the matching inherited internal list operation and casts any record it
 * returns to Operation. newRecord gives either an empty Operation or one parsed from a token
 * stream, and newAttribute gives a new array of this same type for the given metadata.
 */
package ifs.fnd.sf.j2ee.meta;

import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.serialization.FndTokenReader;

public class OperationArray extends FndAbstractArray
{
    public OperationArray()
    {
    }

    public OperationArray(FndAttributeMeta meta)
    {
        super(meta);
    }

    public boolean add(Operation operation)
    {
        return internalAdd(operation);
    }

    public void add(int index, Operation operation)
    {
        internalAdd(index, operation);
    }

    public void assign(OperationArray from) throws SystemException
    {
        assign(from, true);
    }

    public boolean contains(Operation operation)
    {
        return internalContains(operation);
    }

    public Operation firstElement()
    {
        return (Operation) internalFirstElement();
    }

    public Operation get(int index)
    {
        // The cast holds because elements only enter through the Operation-typed add and set
        // methods or through newRecord.
        return (Operation) internalGet(index);
    }

    public int indexOf(Operation operation)
    {
        return internalIndexOf(operation);
    }

    public Operation lastElement()
    {
        return (Operation) internalLastElement();
    }

    public int lastIndexOf(Operation operation)
    {
        return internalLastIndexOf(operation);
    }

    public Operation remove(int index)
    {
        return (Operation) internalRemove(index);
    }

    public Operation set(int index, Operation operation)
    {
        return (Operation) internalSet(index, operation);
    }

    public FndAbstractRecord newRecord()
    {
        return new Operation();
    }

    protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
    {
        // The Operation is constructed first so that its name attribute is registered before parse
        // reads the stream into it.
        Operation operation = new Operation();
        operation.parse(stream);
        return operation;
    }

    protected FndAttribute newAttribute(FndAttributeMeta meta)
    {
        // Returns the same array type so that an attribute built from metadata keeps the
        // Operation-typed accessors.
        return new OperationArray(meta);
    }
}
