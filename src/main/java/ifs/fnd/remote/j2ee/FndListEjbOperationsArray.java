/*
 * Typed list of FndListEjbOperations records built on FndAbstractArray, with every public method
 * casting or forwarding to the matching internal method of the base class. The overrides let the
 * base class copy the array under new metadata, create empty elements and parse each element from
 * a token stream.
 */
package ifs.fnd.remote.j2ee;

import ifs.fnd.base.ParseException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.serialization.FndTokenReader;

public class FndListEjbOperationsArray extends FndAbstractArray
{

	public FndListEjbOperationsArray()
	{
	}

	public FndListEjbOperationsArray(FndAttributeMeta meta)
	{
		super(meta);
	}

	@Override
	protected FndAttribute newAttribute(FndAttributeMeta meta)
	{
		// Returns the same array type for the given metadata, so arrays the base class creates
		// still offer the typed methods.
		return new FndListEjbOperationsArray(meta);
	}

	public boolean add(FndListEjbOperations listEjbOperations)
	{
		return internalAdd(listEjbOperations);
	}

	public void add(int index,FndListEjbOperations listEjbOperations)
	{
		internalAdd(index,listEjbOperations);
	}

	public boolean contains(FndListEjbOperations listEjbOperations)
	{
		return internalContains(listEjbOperations);
	}

	public FndListEjbOperations firstElement()
	{
		// The cast relies on the array holding only FndListEjbOperations records, which the typed
		// add and set methods keep true.
		return((FndListEjbOperations)internalFirstElement());
	}

	public FndListEjbOperations get(int index)
	{
		return((FndListEjbOperations)internalGet(index));
	}

	public int indexOf(FndListEjbOperations listEjbOperations)
	{
		return internalIndexOf(listEjbOperations);
	}

	public FndListEjbOperations lastElement()
	{
		return((FndListEjbOperations)internalLastElement());
	}

	public int lastIndexOf(FndListEjbOperations listEjbOperations)
	{
		return internalLastIndexOf(listEjbOperations);
	}

	public FndListEjbOperations remove(int index)
	{
		return((FndListEjbOperations)internalRemove(index));
	}

	public FndListEjbOperations set(int index,FndListEjbOperations listEjbOperations)
	{
		return((FndListEjbOperations)internalSet(index, listEjbOperations));
	}

	@Override
	public FndAbstractRecord newRecord()
	{
		return new FndListEjbOperations();
	}

	@Override
	protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
	{
		FndListEjbOperations listEjbOperations = new FndListEjbOperations();
		// A new empty record parses itself from the stream; any ParseException goes to the caller
		// unchanged.
		listEjbOperations.parse(stream);
		return listEjbOperations;
	}

}
