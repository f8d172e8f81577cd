package ifs.fnd.record;

/**
 * Adds no members; subclasses build it through the protected meta constructor.
 */
public class FndLUDetailView extends FndLUEntityView
{
	public FndLUDetailView()
	{
		assert false; // should only be used as a base class
	}

	protected FndLUDetailView(FndRecordMeta meta)
	{
		super(meta);
	}
}
