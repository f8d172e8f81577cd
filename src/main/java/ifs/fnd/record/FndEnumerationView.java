/*
 * Record tree describing an enumeration: a named view holds an array of values, and each value has
 * an id, a description and an array of name/value properties. The nested array classes create and
 * parse their own element records, so the tree reads back with its typed classes. Their add and
 * get methods wrap the inherited internal methods with typed signatures. addValue and addProperty
 * build a node, set its fields and append it. A checked ApplicationException from setValue becomes
 * an IfsRuntimeException with an empty message. All metadata objects are static and shared by
 * every instance.
 */
package ifs.fnd.record;

import ifs.fnd.base.ApplicationException;
import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.base.ParseException;
import ifs.fnd.record.serialization.FndTokenReader;

public class FndEnumerationView extends FndView
{
	public static final FndRecordMeta VIEW_META = new FndRecordMeta("ENUMERATION");

	/**
	 * Each attribute meta is given its owning record meta, which binds the attribute name to the
	 * ENUMERATION, ENUMERATION_VALUE or PROPERTY record.
	 */
	private static final FndAttributeMeta NAME_META =				new FndAttributeMeta(VIEW_META, "NAME");
	private static final FndAttributeMeta VALUES_META =				new FndAttributeMeta(VIEW_META, "VALUES");
	private static final FndRecordMeta VALUE_VIEW_META =			new FndRecordMeta("ENUMERATION_VALUE");
	private static final FndAttributeMeta VALUE_ID_META =			new FndAttributeMeta(VALUE_VIEW_META, "ID");
	private static final FndAttributeMeta VALUE_DESCRIPTION_META =	new FndAttributeMeta(VALUE_VIEW_META, "DESCRIPTION");
	private static final FndAttributeMeta PROPERTIES_VIEW_META =	new FndAttributeMeta(VALUE_VIEW_META, "PROPERTIES");
	private static final FndRecordMeta PROPERTY_VIEW_META =			new FndRecordMeta("PROPERTY");
	private static final FndAttributeMeta PROPERTY_NAME_META =		new FndAttributeMeta(PROPERTY_VIEW_META, "NAME");
	private static final FndAttributeMeta PROPERTY_VALUE_META =		new FndAttributeMeta(PROPERTY_VIEW_META, "VALUE");


	public static final class EnumerationValueArray extends FndAbstractArray
	{
		public EnumerationValueArray() {}

		public EnumerationValueArray(FndAttributeMeta meta)
		{
			super(meta);
		}

		protected FndAttribute newAttribute(FndAttributeMeta meta)
		{
			// Returns the same array class for the given meta, so a derived attribute keeps the
			// Value-typed element handling.
			return new EnumerationValueArray(meta);
		}

		public boolean add(Value rec)
		{
			return internalAdd(rec);
		}

		public Value get(int i)
		{
			// The cast assumes every element is a Value; any other record type in the array would
			// raise a ClassCastException here.
			return (Value)internalGet(i);
		}

		public FndAbstractRecord newRecord()
		{
			return new Value();
		}

		protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
		{
			// A stream-parsed element is created as a Value and parses itself, so records read
			// back are typed Values rather than generic records.
			Value record = new Value();
			record.parse(stream);
			return record;
		}
	}

	public static final class Value extends FndView
	{
		public final FndText				id = new FndText(VALUE_ID_META);
		public final FndAlpha				description = new FndAlpha(VALUE_DESCRIPTION_META);
		/**
		 * Each Value gets its own properties array, built from the shared PROPERTIES meta.
		 */
		public final PropertiesArray		properties = new PropertiesArray(PROPERTIES_VIEW_META);

		public Value()
		{
			super(VALUE_VIEW_META);

			add(id);
			add(description);
			add(properties);
		}

		public FndAbstractRecord newInstance()
		{
			return new Value();
		}
	}
	
	public static final class PropertiesArray extends FndAbstractArray
	{
		public PropertiesArray() {}

		public PropertiesArray(FndAttributeMeta meta)
		{
			super(meta);
		}

		protected FndAttribute newAttribute(FndAttributeMeta meta)
		{
			return new PropertiesArray(meta);
		}

		public boolean add(FndProperty rec)
		{
			return internalAdd(rec);
		}

		public FndProperty get(int i)
		{
			return (FndProperty)internalGet(i);
		}

		public FndAbstractRecord newRecord()
		{
			return new FndProperty();
		}

		protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
		{
			// Same pattern as the value array: each parsed property is an FndProperty that reads
			// itself from the stream.
			FndProperty r = new FndProperty();
			r.parse(stream);
			return r;
		}
	}

	public static final class FndProperty extends FndView
	{
		public final FndText				name = new FndText(PROPERTY_NAME_META);
		public final FndAlpha				value = new FndAlpha(PROPERTY_VALUE_META);

		public FndProperty()
		{
			super(PROPERTY_VIEW_META);

			add(name);
			add(value);
		}

		public FndAbstractRecord newInstance()
		{
			return new FndProperty();
		}
	}

	public final FndText				name = new FndText(NAME_META);
	public final EnumerationValueArray	values = new EnumerationValueArray(VALUES_META);

	/**
	 * CTOR
	 */
	public FndEnumerationView()
	{
		super(VIEW_META);

		add(name);
		add(values);
	}

	public FndAbstractRecord newInstance()
	{
		return new FndEnumerationView();
	}

	public static FndEnumerationView newRecord()
	{
		return new FndEnumerationView();
	}

	public Value addValue(String id, String description)
	{
		// The value is appended only after both fields are set, so a failing setter leaves the
		// values array unchanged.
		Value value = new Value();
		try
		{
			value.id.setValue(id);
			value.description.setValue(description);
		}
		catch (ApplicationException e)
		{
			throw new IfsRuntimeException(e, "");
		}
		values.add(value);
		return value;
	}

	public FndProperty addProperty(Value valueNode, String name, String value)
	{
		// valueNode must not be null, because its properties array is dereferenced after the
		// property is built. The property joins that node only, not this view's values.
		FndProperty property = new FndProperty();
		try
		{
			property.name.setValue(name);
			property.value.setValue(value);
		}
		catch (ApplicationException e)
		{
			throw new IfsRuntimeException(e, "");
		}
		valueNode.properties.add(property);
		return property;
	}

}
