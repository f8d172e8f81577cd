/*
 * Decimal attribute that keeps its value as a Double and sets its type to NUMBER in every
 * constructor. parseString turns null or empty text into a null value and parses any other text
 * with the Double(String) constructor. getValue, the default-taking variants, and compareTo all
 * read the same stored value. Database exchange uses the NUMBER SQL type, with a typed null when
 * no value is present.
 */
package ifs.fnd.record;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;

public final class FndNumber extends FndAbstractNumber
{
	public FndNumber()
	{
		super(FndAttributeType.NUMBER);
	}

	public FndNumber(String name)
	{
		super(FndAttributeType.NUMBER, name);
	}

	public FndNumber(String name, Double value)
	{
		super(FndAttributeType.NUMBER, name, value);
	}

	public FndNumber(FndAttributeMeta meta)
	{
		super(meta);
		// Applied after super(meta) because the meta constructor takes no type argument.
		setType(FndAttributeType.NUMBER);
	}

	public FndNumber(FndAttributeMeta meta, Double value)
	{
		super(meta, value);
		setType(FndAttributeType.NUMBER);
	}

	/**
	 * Factory for a fresh, value-less FndNumber built from the meta.
	 */
	protected FndAttribute newAttribute(FndAttributeMeta meta)
	{
		return new FndNumber(meta);
	}

	public Double getValue()
	{
		return (Double) internalGetValue();
	}

	public Double getValue(Double defaultValue)
	{
		return isNull() ? defaultValue : getValue();
	}

	public double doubleValue(double defaultValue)
	{
		// The default is returned only when the attribute is null; otherwise the stored Double is
		// unboxed.
		return isNull() ? defaultValue : getValue().doubleValue();
	}

	public void setValue(Double value)
	{
		internalSetValue(value);
	}

	public void setValue(double value)
	{
		// The primitive is autoboxed to a Double before it is stored.
		internalSetValue(value);
	}

	public void setValue(FndNumber field)
	{
		// Copies only the value; a null argument throws NullPointerException.
		setValue(field.getValue());
	}

	public void assign(FndNumber from) throws SystemException
	{
		super.assign(from);
	}

	public void parseString(String value) throws ParseException
	{
		try
		{
			// For example, "1e3" is stored as 1000.0 and " 2.5 " as 2.5, because surrounding
			// whitespace is trimmed, while "abc" throws NumberFormatException.
			if ((value == null) || (value.length() == 0))
				this.value = null;
			else
				this.value = new Double(value);

			set();
			// Reached only when parsing succeeded, so bad text leaves the flags as they were.
			setExistent();
		}
		catch (NumberFormatException ex)
		{
			// The placeholders take the raw text, the parent record name or "", and the attribute
			// name.
			throw new ParseException(ex, "ILLEGALNUMVALUE: Illegal number value (&1) for attribute &2.&3", value, getParentRecord() == null ? "" : getParentRecord().getName(),
					getName());
		}
	}

	/**
	 * Same object or both null gives 0, a non-null value against a null one gives -1, and two non-null
	 * values use Double.compareTo, where NaN sorts above everything and -0.0 below 0.0; every other
	 * case returns 1.
	 */
	public int compareTo(FndAttribute attr)
	{
		if (this == attr)
			return 0;
		else if (attr instanceof FndNumber)
		{
			if (isNull() && attr.isNull())
				return 0;

			else if (!isNull() && attr.isNull())
				return -1;

			else if (!isNull())
				return getValue().compareTo(((FndNumber) attr).getValue());
		}
		return 1;
	}

	protected FndSqlValue toFndSqlValue()
	{
		if (isNull())
		{
			// The type comes from getSqlType, so a null still binds as NUMBER.
			FndSqlValue val = new FndSqlValue(getName(), getSqlType());
			val.setNull();
			return val;
		}
		return new FndSqlValue(getName(), getValue().doubleValue());
	}

	protected void setSqlValue(FndSqlData data, int colNr) throws IfsException
	{
		setValue(data.getDouble(colNr));
	}

	protected FndSqlType getSqlType()
	{
		return FndSqlType.NUMBER;
	}

	/**
	 * This and the following builders only narrow the argument to Double and pass it to the
	 * superclass unchanged.
	 */
	public FndSimpleCondition createBetweenCondition(Double value1, Double value2)
	{
		return super.createBetweenCondition(value1, value2);
	}

	public FndSimpleCondition createEqualCondition(Double value)
	{
		return super.createEqualCondition(value);
	}

	public FndSimpleCondition createGreaterThanCondition(Double value)
	{
		return super.createGreaterThanCondition(value);
	}

	public FndSimpleCondition createGreaterThanOrEqualCondition(Double value)
	{
		return super.createGreaterThanOrEqualCondition(value);
	}

	public FndSimpleCondition createLessThanCondition(Double value)
	{
		return super.createLessThanCondition(value);
	}

	public FndSimpleCondition createLessThanOrEqualCondition(Double value)
	{
		return super.createLessThanOrEqualCondition(value);
	}

	public FndSimpleCondition createNotEqualCondition(Double value)
	{
		return super.createNotEqualCondition(value);
	}
}
