/*
 * Query record for a detail condition. It stores three things as record attributes: the name of a
 * compound container attribute, the detail view to query inside that container, and a reference
 * category kept as text. The protected constructor fills these from a compound attribute and
 * caches that attribute's parent-key reference metadata, which the getters expose to code that
 * builds the detail query. The no-argument constructor only registers the three attributes and
 * marks the record as a query record. Instances from it, and so from newInstance, keep the cached
 * metadata null.
 */
package ifs.fnd.record;

import ifs.fnd.base.ApplicationException;
import ifs.fnd.base.IfsRuntimeException;

/**
 * Defines a detail query for an entity.
 */
public class FndDetailCondition extends FndCondition
{
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	Static
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private static final FndRecordMeta			VIEW_META = new FndRecordMeta( "__DETAIL" );
	private static final FndAttributeMeta		CONTAINER_META = new FndAttributeMeta( "CONTAINER" );
	private static final FndAttributeMeta		DETAIL_META = new FndAttributeMeta( "DETAIL" );
	private static final FndAttributeMeta		CATEGORY_META = new FndAttributeMeta( "CATEGORY" );

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	Variables
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	final FndAlpha								container = new FndAlpha(CONTAINER_META);
	private final FndCompoundItem				detail = new FndCompoundItem(DETAIL_META);
	private final FndAlpha						category = new FndAlpha(CATEGORY_META);
	private FndCompoundReferenceMeta			parentKeyInElement = null;
	private FndCompoundReferenceMeta			parentKeyInParent = null;
	private FndCompoundAttributeMeta			metaContainer = null;

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	Public
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public FndDetailCondition()
	{
		super( false, VIEW_META );

		add( container );
		add( detail );
		add( category );

		setState( FndRecordState.QUERY_RECORD );
	}

	protected FndDetailCondition( FndCompoundAttribute attr, FndPersistentView detail, FndQueryReferenceCategory category )
	{
		this();

		this.detail.setRecord( detail );
		try
		{
			this.container.setValue( attr.getName() );
			this.category.setValue(category.toString());
		}
		catch (ApplicationException e)
		{
			// setValue throws a checked ApplicationException, so it is wrapped in an unchecked
			// IfsRuntimeException and the constructor declares no checked exceptions.
			throw new IfsRuntimeException( e, "DETAILCONSTR:Could not create detail condition" );
		}

		// Cache the necessary meta data
		initContainerMetaData(attr);

		// The state is set again after the values are assigned, so the record ends up as a query
		// record whatever the setters did to it.
		setState( FndRecordState.QUERY_RECORD );		
	}

	final void initContainerMetaData(FndCompoundAttribute attr)
	{
		this.parentKeyInElement = attr.getCompoundMeta().getParentKeyInElement();
		// attr.getParentKeyInParent() must not return null here, or this line throws a
		// NullPointerException.
		this.parentKeyInParent = attr.getParentKeyInParent().getMeta();
		this.metaContainer = attr.getCompoundMeta();		
	}

	public FndPersistentView getDetail()
	{
		return (FndPersistentView)this.detail.getRecord();
	}
	
	public FndCompoundReferenceMeta	getParentKeyInElement()
	{
		return this.parentKeyInElement;
	}

	public FndCompoundReferenceMeta getParentKeyInParent()
	{
		return this.parentKeyInParent;
	}

	public FndCompoundAttributeMeta getMetaContainer()
	{
		return this.metaContainer;
	}

	public FndAbstractRecord newInstance()
	{
		return new FndDetailCondition();
	}

	public FndQueryReferenceCategory getCategory()
	{
		// Rebuilds the category from the text that the constructor stored with
		// category.toString().
		return FndQueryReferenceCategory.toQueryReferenceCategory(this.category.getValue());
	}
}
