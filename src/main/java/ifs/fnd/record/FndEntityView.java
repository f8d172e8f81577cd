package ifs.fnd.record;

import ifs.fnd.record.serialization.FndXmlElementAttributeList;
import ifs.fnd.record.serialization.FndXmlSerializer;

/**
 * A view representing a top-level entity.
 */
public class FndEntityView extends FndBaseEntityView
{
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	Static
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private static final FndAttributeMeta		OBJVERSION_META = new FndAttributeMeta( true, "OBJ_VERSION", "ROWVERSION" );
	/**
	 * Meta objects are static and shared by all instances. Every constructor points them at that
	 * instance's record meta.
	 */
	private static final FndAttributeMeta		CREATED_BY_META = new FndAttributeMeta( true, "CREATED_BY", "CREATED_BY", 30 );
	private static final FndAttributeMeta		CREATED_DATE_META = new FndAttributeMeta( true, "CREATED_DATE", "CREATED_DATE" );

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	Variables
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * The unique object version of this entity.
	 */
	public final FndInteger						objVersion = new FndInteger( OBJVERSION_META );
	/**
	 * Extended entity attribute holding the user who created the entity.
	 */
	public final FndText						createdBy = new FndText( CREATED_BY_META );
	/**
	 * Extended entity attribute holding information about when the entity was
	 * created.
	 */
	public final FndTimestamp					createdDate = new FndTimestamp( CREATED_DATE_META );

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	Construction
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * CTOR, should never be called; it fails an assertion.
	 */
	public FndEntityView()
	{
		// With assertions disabled (the JVM default), this constructor returns normally and adds
		// no entity attributes.
		assert false;
	}

	/**
	 * CTOR
	 * @param name The view name.
	 * @param table Table name.
	 * @param entity The entity name.
	 */
	public FndEntityView( String name, String table, String entity )
	{
		super(new FndRecordMeta( name, table, entity ));

		// The shared metas are re-pointed before the attributes are added to the record.
		OBJVERSION_META.setRecordMeta(meta);
		CREATED_BY_META.setRecordMeta(meta);
		CREATED_DATE_META.setRecordMeta(meta);
		
		// Add entity attributes to record.
		add(objVersion);
		// These three attributes are added after any attributes the superclass constructor adds.
		add(createdBy);
		add(createdDate);
	}

	/**
	 * CTOR
	 *
	 * @param meta RecordMeta instance describing the meta data for this record
	 */
	public FndEntityView(FndRecordMeta meta)
	{
		super(meta);
		
		OBJVERSION_META.setRecordMeta(meta);
		CREATED_BY_META.setRecordMeta(meta);
		CREATED_DATE_META.setRecordMeta(meta);
		
		add(objVersion);
		add(createdBy);
		add(createdDate);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	Public but invisible
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public FndAbstractRecord newInstance()
	{
		// The new instance shares this view's record meta rather than building a new one.
		return new FndEntityView(meta);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	Protected
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	final boolean makeParentDirty()
	{
		// A top-level entity has no parent record to mark dirty.
		return false;
	}

	/**
	 * Only attributes that have a value are written, in the order CREATED_BY, CREATED_DATE,
	 * OBJ_VERSION.
	 */
	protected void formatEntityAttributesToXml(FndXmlSerializer s, FndXmlElementAttributeList attributes)
	{
		if (createdBy.hasValue())
			attributes.add("ifsrecord:CREATED_BY", createdBy.toString());
		
		if (createdDate.hasValue())
			attributes.add("ifsrecord:CREATED_DATE", createdDate.toString());
		
		if (objVersion.hasValue())
			attributes.add("ifsrecord:OBJ_VERSION", objVersion.toString());
	}

	protected boolean isEntityAttribute(FndAttribute attr)
	{
		// Compares by identity, so only this instance's own fields match.
		return (attr == createdBy || attr == createdDate || attr == objVersion);
	}
}
