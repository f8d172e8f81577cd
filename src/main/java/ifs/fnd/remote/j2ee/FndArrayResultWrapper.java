package ifs.fnd.remote.j2ee;

import ifs.fnd.base.FndContext;
import ifs.fnd.record.FndAbstractArray;

/**
 * Container object for a result array transmitted to the skeleton.
 */
public class FndArrayResultWrapper extends FndResultWrapper
{

	private final FndAbstractArray array;

	public FndArrayResultWrapper(FndAbstractArray array,FndContext ctx)
	{
		super(ctx);
		this.array = array;
	}

	/**
	 * Returns the array passed to the constructor, unchanged, including null.
	 */
	public FndAbstractArray getResult()
	{
		return array;
	}

}
