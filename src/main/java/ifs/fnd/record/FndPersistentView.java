/*
 * Persistent view that links a record to its table and, while it is being built, attaches generic
 * aspect aggregates. addAspects does nothing when the current context disables generic aspects.
 * Otherwise it gets the aspect class names configured for the meta package and keeps those whose
 * simple name is enabled. addAspect then creates the class named after the aspect plus "Aggregate"
 * and adds a generated key attribute, a compound reference, and the aggregate itself. isContained
 * reports whether any attribute's meta is a container reference.
 */
package ifs.fnd.record;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsRuntimeException;

import java.util.List;

public class FndPersistentView extends FndView
{
	public FndPersistentView()
	{
		assert false; // should only be used as a base class
	}

	public FndPersistentView(String name, String table)
	{
		super(new FndRecordMeta(name, table));
		addAspects();
	}

	public FndPersistentView(FndRecordMeta meta)
	{
		super(meta);
		addAspects();
	}

	@Override
	public FndAbstractRecord newInstance()
	{
		return new FndPersistentView(meta);
	}

	public final String getTable()
	{
		return meta.getTable();
	}

	public final boolean isContained()
	{
		// The scan returns on the first container reference it finds; a view with no attributes
		// returns false.
		int attrCount = getAttributeCount();
		for (int i = 0; i < attrCount; i++)
		{
			FndAttribute attr = getAttribute(i);
			if (attr.getMeta().isContainerReference())
				return true;
		}
		return false;
	}

	/**
	 * create generic aggregates if specified by package name
	 */
	private void addAspects()
	{
		FndContext ctx = FndContext.getCurrentContext();
		if (ctx.areGenericAspectsDisabled())
			return;

		List<String> classNames = FndGenericAspectConfig.getAspectsForPackage(getMetaPackage());

		// A null list from the config counts as zero aspects.
		int count = classNames == null ? 0 : classNames.size();

		for (int i = 0; i < count; i++)
		{
			String clsName = classNames.get(i);
			int pos = clsName.lastIndexOf('.');
			// For example, "a.b.Notes" gives "Notes", and a name with no dot is used whole.
			String aspectName = pos > 0 ? clsName.substring(pos + 1) : clsName;
			if (ctx.isGenericAspectEnabled(aspectName))
				addAspect(clsName + "Aggregate");
		}
	}

	private void addAspect(String className)
	{
		TopFrame: {
			FndGenericAggregate agg;
			try 
			{
				// The class needs an accessible no-argument constructor; reflection failures are
				// rethrown as an unchecked IfsRuntimeException.
				agg = (FndGenericAggregate) Class.forName(className).newInstance();
			}
			catch (InstantiationException | IllegalAccessException | ClassNotFoundException e)
			{
				throw new IfsRuntimeException(e, "ASPECTCLSNODEF: Cannot instantiate generic aggregate &1", className);
			} 

			FndRecordMeta parentRecMeta = getMeta();
			FndCompoundReferenceMeta parentKeyInElementMeta = agg.getParentKeyInElementMeta();
			// Only the first attribute of the element's parent key is used; its length sizes the
			// generated key attribute.
			FndAttributeMeta elementKeyMeta = parentKeyInElementMeta.getAttribute(0);
			int elementKeyLength = elementKeyMeta.getLength();
			FndRecordMeta elementRecMeta = elementKeyMeta.getRecordMeta();
			// For example, element type "NOTE" gives aggregate "__NOTE" and reference
			// "__NOTE_REFERENCE".
			String aggName = "__" + elementRecMeta.getType();
			String refName = aggName + "_REFERENCE";

			// When the element shares the parent's root meta, leaving the labelled block adds
			// nothing to the view.
			if (elementRecMeta.getRootMeta() == parentRecMeta.getRootMeta())
				break TopFrame; 

			FndAttributeMeta keyAttrMeta = new FndAttributeMeta(parentRecMeta, refName, "", 0, elementKeyLength);
			FndGenericReference keyAttr = new FndGenericReference(keyAttrMeta);
			add(keyAttr);
			// The key attribute is marked existent as soon as it is added.
			keyAttr.setExistent();

			// The reference links the generated key in this view to the element's record meta.
			FndCompoundReferenceMeta parentKeyInParentMeta = new FndCompoundReferenceMeta(parentRecMeta, refName, new FndAttributeMeta[] { keyAttrMeta }, elementRecMeta);
			FndGenericCompoundReference parentKeyInParent = new FndGenericCompoundReference(parentKeyInParentMeta, keyAttr);
			add(parentKeyInParent);

			FndCompoundAttributeMeta metaAgg = new FndCompoundAttributeMeta(parentRecMeta, aggName, parentKeyInElementMeta, parentKeyInParentMeta);
			metaAgg.setType(FndAttributeType.AGGREGATE);

			agg.setParentKeyInParent(parentKeyInParent);
			agg.setCompoundMeta(metaAgg);

			add(agg);
			// Added as an AGGREGATE attribute and then included, after both its parent reference
			// and its compound meta have been set.
			agg.include();
		}
	}
}
