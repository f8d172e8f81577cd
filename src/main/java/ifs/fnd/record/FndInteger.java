/*
 * Integer attribute that keeps its value as a Long and sets its type to INTEGER in every
 * constructor. Text input goes through parseString, which maps null or an empty string to a null
 * value, and otherwise parses with Long.valueOf and marks the attribute as set and existent.
 * Database values travel through toFndSqlValue and setSqlValue, using the INTEGER SQL type. The
 * condition builders only narrow the argument type to Long before passing it to the superclass.
 */
package ifs.fnd.record;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;

public final class FndInteger extends FndAbstractNumber
{
	public FndInteger()
	{
		super(FndAttributeType.INTEGER);
	}

	public FndInteger(String name)
	{
		super(FndAttributeType.INTEGER, name);
	}

	public FndInteger(String name, Long value)
	{
		super(FndAttributeType.INTEGER, name, value);
	}

	public FndInteger(FndAttributeMeta meta)
	{
		super(meta);
		// The meta constructor takes no type argument, so the type is set here, after the
		// superclass has run.
		setType(FndAttributeType.INTEGER);
	}

	public FndInteger(FndAttributeMeta meta, Long value)
	{
		super(meta, value);
		setType(FndAttributeType.INTEGER);
	}

	/**
	 * Builds a new FndInteger from the meta alone, with no value, so attributes made through this
	 * factory keep the integer type.
	 */
	protected FndAttribute newAttribute(FndAttributeMeta meta)
	{
		return new FndInteger(meta);
	}

	public Long getValue()
	{
		return (Long) internalGetValue();
	}

	public Long getValue(Long defaultValue)
	{
		return isNull() ? defaultValue : getValue();
	}

	public long longValue(long defaultValue)
	{
		// Unboxes the stored Long; the default is returned only when the attribute is null.
		return isNull() ? defaultValue : getValue().longValue();
	}

	public void setValue(Long value)
	{
		internalSetValue(value);
	}

	public void setValue(long value)
	{
		// The primitive is autoboxed to a Long before it is stored.
		internalSetValue(value);
	}

	public void setValue(FndInteger field)
	{
		// Copies only the other attribute's value; a null argument throws NullPointerException at
		// field.getValue().
		setValue(field.getValue());
	}

	public void assign(FndInteger from) throws SystemException
	{
		super.assign(from);
	}

	public void parseString(String value) throws ParseException
	{
		try
		{
			// For example, "42" is stored as 42L, while "4.2" or " 42" makes Long.valueOf throw
			// and ends in a ParseException.
			if ((value == null) || (value.length() == 0))
				this.value = null;
			else
				this.value = Long.valueOf(value);

			set();
			// These calls run only after a successful parse, so a failed parse leaves the set and
			// existent flags untouched.
			setExistent();
		}
		catch (NumberFormatException ex)
		{
			// The placeholders take the raw text, the parent record's name (or "" when there is no
			// parent), and the attribute name.
			throw new ParseException(ex, "ILLEGALINTVALUE: Illegal integer value (&1) for attribute &2.&3", value, getParentRecord() == null ? "" : getParentRecord().getName(),
					getName());
		}
	}

	/**
	 * Same object or both null gives 0, a non-null value against a null one gives -1, and two non-null
	 * values compare by Long (5 against 7 gives a negative result); every other case returns 1.
	 */
	public int compareTo(FndAttribute attr)
	{
		if (this == attr)
			return 0;
		else if (attr instanceof FndInteger)
		{
			if (isNull() && attr.isNull())
				return 0;

			else if (!isNull() && attr.isNull())
				return -1;

			else if (!isNull())
				return getValue().compareTo(((FndInteger) attr).getValue());
		}
		return 1;
	}

	protected FndSqlValue toFndSqlValue()
	{
		if (isNull())
		{
			// A null value still gets a typed SQL value, so the column keeps the INTEGER type even
			// without data.
			FndSqlValue val = new FndSqlValue(getName(), getSqlType());
			val.setNull();
			return val;
		}
		return new FndSqlValue(getName(), getValue().longValue());
	}

	protected void setSqlValue(FndSqlData data, int colNr) throws IfsException
	{
		setValue(data.getLong(colNr));
	}

	protected FndSqlType getSqlType()
	{
		return FndSqlType.INTEGER;
	}

	public FndSimpleCondition createBetweenCondition(Long value1, Long value2)
	{
		return super.createBetweenCondition(value1, value2);
	}

	public FndSimpleCondition createEqualCondition(Long value)
	{
		return super.createEqualCondition(value);
	}

	public FndSimpleCondition createGreaterThanCondition(Long value)
	{
		return super.createGreaterThanCondition(value);
	}

	public FndSimpleCondition createGreaterThanOrEqualCondition(Long value)
	{
		return super.createGreaterThanOrEqualCondition(value);
	}

	public FndSimpleCondition createLessThanCondition(Long value)
	{
		return super.createLessThanCondition(value);
	}

	public FndSimpleCondition createLessThanOrEqualCondition(Long value)
	{
		return super.createLessThanOrEqualCondition(value);
	}

	public FndSimpleCondition createNotEqualCondition(Long value)
	{
		return super.createNotEqualCondition(value);
	}

	/**
	 * Creates an unnamed attribute and parses into it, so "" gives an attribute whose value is
	 * null.
	 */
	public static FndInteger valueOf(String value) throws ParseException
	{
		FndInteger attr = new FndInteger();
		attr.parseString(value);
		return attr;
	}
}
