package ifs.fnd.remote.j2ee;

import ifs.fnd.base.FndContext;
import ifs.fnd.record.FndAbstractRecord;

/**
 * Container object for a result record transmitted to the skeleton.
 */
public class FndRecordResultWrapper extends FndResultWrapper
{

	private FndAbstractRecord record;

	public FndRecordResultWrapper(FndAbstractRecord record,FndContext ctx)
	{
		super(ctx);
		this.record = record;
	}

	/**
	 * Returns the record given to the constructor, unchanged, including null.
	 */
	public FndAbstractRecord getResult()
	{
		return record;
	}

}
