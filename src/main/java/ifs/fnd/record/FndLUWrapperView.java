package ifs.fnd.record;

/**
 * Adds no members; it differs from FndLUEntityView only by its type.
 */
public class FndLUWrapperView extends FndLUEntityView
{
	public FndLUWrapperView()
	{
		assert false; // should only be used as a base class
	}

	public FndLUWrapperView(String name, String table, String entity)
	{
		super(new FndRecordMeta(name, table, entity));
	}

	public FndLUWrapperView(FndRecordMeta meta)
	{
		super(meta);
	}
}
