package ifs.fnd.record;

/**
 * Base class of generic aggregates.
 */
public abstract class FndGenericAggregate extends FndAbstractAggregate
{
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	Construction
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////


	/**
	 * Parameterless CTOR
	 */
	public FndGenericAggregate()
	{
	}

	/**
	 * Preferred CTOR
	 *
	 * @param meta A FndAttributeMeta instance describing this attribute
	 */
	public FndGenericAggregate(FndAttributeMeta meta)
	{
		// The meta is handed to the superclass unchanged.
		super(meta);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	Protected (but invisible)
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the parent key meta data, to allow creation of references to the
	 * parent record.
	 *
	 * @return A FndCompoundReferenceMeta object representing the meta-data of a
	 *          parent reference
	 */
	protected abstract FndCompoundReferenceMeta getParentKeyInElementMeta();

	/**
	 * Replaces the inherited meta with compound metadata. This is package-visible so only
	 * framework classes can swap it.
	 */
	void setCompoundMeta(FndCompoundAttributeMeta meta)
	{
		this.meta = meta;
	}
}
