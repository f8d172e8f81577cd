/*
 * Result wrapper holding an input record, an output record and a context; getResult returns only
 * the output record.
 */
package ifs.fnd.remote.j2ee;

import ifs.fnd.base.FndContext;
import ifs.fnd.record.FndAbstractRecord;

/**
 * Container object for a result record transmitted to the skeleton.
 */
public class FndInOutRecordResultWrapper extends FndResultWrapper
{

    private FndAbstractRecord inRecord;
	private FndAbstractRecord outRecord;

	public FndInOutRecordResultWrapper(FndAbstractRecord inRecord, FndAbstractRecord outRecord, FndContext ctx)
	{
		super(ctx);
        this.inRecord = inRecord;
		this.outRecord = outRecord;
	}

	public FndAbstractRecord getResult()
	{
		return outRecord;
	}

}
