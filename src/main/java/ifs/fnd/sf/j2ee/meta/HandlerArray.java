/*
 * Typed list of Handler records, used as the HANDLERS attribute of Pkg. Each public method passes
 * its arguments to the matching inherited internal list operation and casts any record it returns
 * to Handler, so callers never handle raw records. newRecord gives either an empty Handler or one
 * parsed from a token stream, and newAttribute gives a new array of this same type for the given
 * metadata.
 */
package ifs.fnd.sf.j2ee.meta;

import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.serialization.FndTokenReader;

public class HandlerArray extends FndAbstractArray
{
    public HandlerArray()
    {
    }

    public HandlerArray(FndAttributeMeta meta)
    {
        super(meta);
    }

    public boolean add(Handler handler)
    {
        return internalAdd(handler);
    }

    public void add(int index, Handler handler)
    {
        internalAdd(index, handler);
    }

    public void assign(HandlerArray from) throws SystemException
    {
        assign(from, true);
    }

    public boolean contains(Handler handler)
    {
        return internalContains(handler);
    }

    public Handler firstElement()
    {
        // The cast relies on every element being a Handler, which the Handler-typed add and set
        // methods and both newRecord methods maintain.
        return (Handler) internalFirstElement();
    }

    public Handler get(int index)
    {
        return (Handler) internalGet(index);
    }

    public int indexOf(Handler handler)
    {
        return internalIndexOf(handler);
    }

    public Handler lastElement()
    {
        return (Handler) internalLastElement();
    }

    public int lastIndexOf(Handler handler)
    {
        return internalLastIndexOf(handler);
    }

    public Handler remove(int index)
    {
        return (Handler) internalRemove(index);
    }

    public Handler set(int index, Handler handler)
    {
        return (Handler) internalSet(index, handler);
    }

    public FndAbstractRecord newRecord()
    {
        return new Handler();
    }

    protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
    {
        // The Handler must be constructed before parsing so that name, type and operations are
        // already registered for parse to fill.
        Handler handler = new Handler();
        handler.parse(stream);
        return handler;
    }

    protected FndAttribute newAttribute(FndAttributeMeta meta)
    {
        // Returns this same array type so that an attribute built from metadata still offers the
        // Handler-typed accessors.
        return new HandlerArray(meta);
    }
}
