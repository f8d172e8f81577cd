/*
 * Text attribute typed as an enumeration. Parsing stores the string as it is, turns empty text
 * into null, and marks the attribute as set and existent. An illegal database value is also turned
 * into null instead of failing. An illegal plain value throws a ParseException that names the
 * record and the attribute. For SQL it binds as a string, using the value's database string or an
 * explicit null.
 */
package ifs.fnd.record;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.ParseException;

/**
 * A record attribute representing an enumeration. 
 * <p>
 * An enumeration is a fixed set of values represented as a string.
 */
public class FndEnumeration extends FndAbstractText
{
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	Construction
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * CTOR.
	 * 
	 */
	public FndEnumeration()
	{
		super(FndAttributeType.ENUMERATION);
	}
	
	/**
	 * CTOR.
	 * 
	 * @param name Name of attribute.
	 */
	public FndEnumeration(String name)
	{
		super(FndAttributeType.ENUMERATION, name);
	}
	
	/**
	 * CTOR.
	 *
	 * @param meta Attribute meta data.
	 */
	public FndEnumeration(FndAttributeMeta meta)
	{
		super(meta);
		// Unlike the other two constructors, this one does not pass the enumeration type to the
		// superclass, so it sets the type explicitly.
		setType(FndAttributeType.ENUMERATION);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	Public but invisible
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	protected FndAttribute newAttribute(FndAttributeMeta meta)
	{
		return new FndEnumeration(meta);
	}
	
	public void parseString(String value) throws ParseException
	{
		// Null and empty text both store null, so "" is never kept as a value.
		if (value == null || value.length() == 0)
			this.value = null;
		else
			this.value = value;

		set();
		setExistent();
	}

	protected void throwIllegalValueException( String value ) throws ParseException
	{
		// parentName stays null when the attribute has no parent record, and the exception is
		// still thrown with that null argument.
		String parentName = null;
		if( getParentRecord() != null )
			parentName = getParentRecord().getName();

		throw new ParseException( "ILLEGALENUMVALUE: Illegal enumeration value (&1) for attribute &2.&3", value, parentName, getName() );
	}

	protected void throwIllegalDatabaseValueException( String dbValue ) throws ParseException
	{
		// An illegal database value does not fail; the attribute is set to null instead.
		value = null;
		set();
		setExistent();
	}

	protected FndSqlValue toFndSqlValue()
	{
		if( isNull() )
		{
			// With no database string to bind, a null SQL value of the attribute's string type is
			// built instead.
			FndSqlValue val = new FndSqlValue(getName(), getSqlType());
			val.setNull();
			return val;
		}
		else
			return new FndSqlValue(getName(), toDatabaseString(), false, false);
	}

	protected void setSqlValue(FndSqlData data, int colNr) throws IfsException
	{
		parseDatabaseString(data.getString(colNr));
		// internalSetValue reads the value field after parseDatabaseString has run, so these two
		// calls must stay in this order.
		internalSetValue(value);
	}

	protected FndSqlType getSqlType()
	{
		return FndSqlType.STRING;
	}

	protected FndSimpleCondition createEqualCondition(FndAbstractString attr)
	{
		// Equality checks against another string attribute use the plain EQUAL and NOT_EQUAL
		// operators.
		return new FndSimpleCondition(this, FndQueryOperator.EQUAL, attr, null);
	}

	protected FndSimpleCondition createNotEqualCondition(FndAbstractString attr)
	{
		return new FndSimpleCondition(this, FndQueryOperator.NOT_EQUAL, attr, null);
	}

	protected FndQueryOperator getEqualQueryOperator()
	{
		return FndQueryOperator.EQUAL;
	}

	protected FndQueryOperator getNotEqualQueryOperator()
	{
		return FndQueryOperator.NOT_EQUAL;
	}
}
