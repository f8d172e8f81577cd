/*
 * Typed list of Pkg records, the outermost collection in the metadata tree. Each public method
 * passes its arguments to the matching inherited internal list operation and casts any record it
 * returns to Pkg. newRecord gives either an empty Pkg or one parsed from a token stream, which in
 * turn fills its nested handlers, and newAttribute gives another PkgArray.
 */
package ifs.fnd.sf.j2ee.meta;

import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.serialization.FndTokenReader;

public class PkgArray extends FndAbstractArray
{
    public PkgArray()
    {
    }

    public PkgArray(FndAttributeMeta meta)
    {
        super(meta);
    }

    public boolean add(Pkg pkg)
    {
        return internalAdd(pkg);
    }

    public void add(int index, Pkg pkg)
    {
        internalAdd(index, pkg);
    }

    public void assign(PkgArray from) throws SystemException
    {
        assign(from, true);
    }

    public boolean contains(Pkg pkg)
    {
        return internalContains(pkg);
    }

    public Pkg firstElement()
    {
        // The cast relies on elements only entering through the Pkg-typed add and set methods or
        // through newRecord.
        return (Pkg) internalFirstElement();
    }

    public Pkg get(int index)
    {
        return (Pkg) internalGet(index);
    }

    public int indexOf(Pkg pkg)
    {
        return internalIndexOf(pkg);
    }

    public Pkg lastElement()
    {
        return (Pkg) internalLastElement();
    }

    public int lastIndexOf(Pkg pkg)
    {
        return internalLastIndexOf(pkg);
    }

    public Pkg remove(int index)
    {
        return (Pkg) internalRemove(index);
    }

    public Pkg set(int index, Pkg pkg)
    {
        return (Pkg) internalSet(index, pkg);
    }

    public FndAbstractRecord newRecord()
    {
        return new Pkg();
    }

    protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
    {
        // The Pkg is constructed first so that name and handlers are registered before parse reads
        // the stream into it.
        Pkg pkg = new Pkg();
        pkg.parse(stream);
        return pkg;
    }

    protected FndAttribute newAttribute(FndAttributeMeta meta)
    {
        return new PkgArray(meta);
    }
}
