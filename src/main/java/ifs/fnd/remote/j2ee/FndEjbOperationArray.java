/*
 * Typed list of FndEjbOperation records built on FndAbstractArray: each public method casts or
 * forwards to the matching internal method of the base class. The base class calls newAttribute to
 * copy the array under given metadata, newRecord to create an empty element and newRecord(stream)
 * to read each element from a token stream.
 */
package ifs.fnd.remote.j2ee;

import ifs.fnd.base.ParseException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.serialization.FndTokenReader;

public class FndEjbOperationArray extends FndAbstractArray
{

	public FndEjbOperationArray()
	{
	}

	public FndEjbOperationArray(FndAttributeMeta meta)
	{
		super(meta);
	}

	@Override
	protected FndAttribute newAttribute(FndAttributeMeta meta)
	{
		// Returns the same array type bound to the given metadata, so copies made by the base
		// class keep their typed element methods.
		return new FndEjbOperationArray(meta);
	}

	public boolean add(FndEjbOperation ejbOperation)
	{
		return internalAdd(ejbOperation);
	}

	public void add(int index,FndEjbOperation ejbOperation)
	{
		internalAdd(index,ejbOperation);
	}

	public boolean contains(FndEjbOperation ejbOperation)
	{
		return internalContains(ejbOperation);
	}

	public FndEjbOperation firstElement()
	{
		// The cast is valid as long as elements are added only through this class's typed add and
		// set methods.
		return((FndEjbOperation)internalFirstElement());
	}

	public FndEjbOperation get(int index)
	{
		return((FndEjbOperation)internalGet(index));
	}

	public int indexOf(FndEjbOperation ejbOperation)
	{
		return internalIndexOf(ejbOperation);
	}

	public FndEjbOperation lastElement()
	{
		return((FndEjbOperation)internalLastElement());
	}

	public int lastIndexOf(FndEjbOperation ejbOperation)
	{
		return internalLastIndexOf(ejbOperation);
	}

	public FndEjbOperation remove(int index)
	{
		return((FndEjbOperation)internalRemove(index));
	}

	public FndEjbOperation set(int index,FndEjbOperation ejbOperation)
	{
		return((FndEjbOperation)internalSet(index, ejbOperation));
	}

	@Override
	public FndAbstractRecord newRecord()
	{
		return new FndEjbOperation();
	}

	@Override
	protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
	{
		FndEjbOperation ejbOperation = new FndEjbOperation();
		// Each element is created empty and then fills itself by parsing the stream, which leaves
		// the reader positioned after that record.
		ejbOperation.parse(stream);
		return ejbOperation;
	}

}
