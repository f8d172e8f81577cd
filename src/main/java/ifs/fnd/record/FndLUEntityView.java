/*
 * Entity view that gives every record an objId and an objVersion attribute, both registered as
 * entity attributes instead of ordinary ones. When built from a meta object, it also appends any
 * custom fields that the current context's provider returns for that meta. In XML, the two
 * attributes are written as ifsrecord element attributes, and only when they are not null. A
 * change here never marks the parent dirty.
 */
package ifs.fnd.record;

import ifs.fnd.base.FndContext;
import ifs.fnd.record.serialization.FndXmlElementAttributeList;
import ifs.fnd.record.serialization.FndXmlSerializer;

import java.util.List;

public class FndLUEntityView extends FndBaseEntityView
{
	private static final FndAttributeMeta OBJVERSION_META = new FndAttributeMeta(true, "OBJ_VERSION", "OBJVERSION", 2000);
	private static final FndAttributeMeta OBJID_META = new FndAttributeMeta(true, "OBJ_ID", "OBJID", 50);
	
	public final FndAlpha objVersion = new FndAlpha(OBJVERSION_META);
	public final FndAlpha objId = new FndAlpha(OBJID_META);

	public FndLUEntityView()
	{
		assert false; // should only be used as a base class
	}

	public FndLUEntityView(String name, String table, String entity)
	{
		super(new FndRecordMeta(name, table, entity));
		// objId is registered before objVersion, both here and in the meta constructor.
		addEntityAttribute(objId);
		addEntityAttribute(objVersion);
	}

	public FndLUEntityView(FndRecordMeta meta)
	{
		super(meta);
		addEntityAttribute(objId);
		addEntityAttribute(objVersion);
		// Both a missing provider and a null list are skipped, so custom fields are optional.
		IFndCustomFieldProvider hook = FndContext.getCurrentContext().getCustomFieldProvider();
		if (hook != null)
		{
			List<FndAttribute> customFields = hook.getCustomFields(meta);
			if (customFields != null)
			{
				for (FndAttribute attr : customFields)
				{
					add(attr);
				}
			}
		}
	}
	
	@Override
	public FndAbstractRecord newInstance()
	{
		// This builds the base class with the same meta, not an instance of a subclass.
		return new FndLUEntityView(meta);
	}

	@Override
	final boolean makeParentDirty()
	{
		return false;
	}
	
	@Override
	protected void formatEntityAttributesToXml(FndXmlSerializer s, FndXmlElementAttributeList attributes)
	{
		if (!objId.isNull())
		{
			// objId is written as is, but objVersion goes through the serializer's encode.
			attributes.add("ifsrecord:OBJ_ID", objId.toString());
		}
		if (!objVersion.isNull())
		{
			attributes.add("ifsrecord:OBJ_VERSION", s.encode(objVersion.toString()));
		}
	}

	@Override
	protected boolean isEntityAttribute(FndAttribute attr)
	{
		// This compares references, so only these two field instances count, not other attributes
		// that share their names.
		return attr == objId || attr == objVersion;
	}

	public final String getLobTable()
	{
		return meta.getLobTable();
	}
}
