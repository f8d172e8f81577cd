package ifs.fnd.record;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;

import java.math.BigDecimal;

/**
 * Specialization of FndAttribute for storing decimal values.
 * Though functionally this data type is similar to FndNumber, it is
 * not a subclass of FndNumber because the value type is definitely
 * set in the meta-data, thus we cannot assign a long to an
 * instance of this class.
 */
public final class FndDecimal extends FndAbstractNumber
{
    /** Creates a new attribute. Uses an anonymous meta. Should be avoided.*/
    public FndDecimal()
    {
        super(FndAttributeType.DECIMAL);
    }

    /**  Creates a new attribute. Uses an anonymous meta. Should be avoided.*/
    public FndDecimal(String name)
    {
        super(FndAttributeType.DECIMAL, name);
    }

    /** Creates a new attribute with a specified value. Uses an anonymous meta. <I>Should be avoided.</I>*/
    public FndDecimal(String name, java.math.BigDecimal value)
    {
        super(FndAttributeType.DECIMAL, name, value);
    }

    /** Creates a new attribute that uses a specified meta. */
    public FndDecimal(FndAttributeMeta meta)
    {
        super(meta);
        // After the meta-based constructor, the type is set explicitly to DECIMAL.
        setType(FndAttributeType.DECIMAL);
    }

    /** Creates a new attribute for a specified meta with a specified value. */
    public FndDecimal(FndAttributeMeta meta, java.math.BigDecimal value)
    {
        super(meta, value);
        // The type is set to DECIMAL here as well, after the value is stored.
        setType(FndAttributeType.DECIMAL);
    }

    protected FndAttribute newAttribute(FndAttributeMeta meta)
    {
        return(new FndDecimal(meta));
    }

    /** Returns the value of this attribute */
    public java.math.BigDecimal getValue()
    {
        return(java.math.BigDecimal)internalGetValue();
    }

    /** Returns the value of this attribute, or a specified default value if the value is null.  */
    public java.math.BigDecimal getValue(java.math.BigDecimal defaultValue)
    {
        return isNull() ? defaultValue : getValue();
    }

    /** Sets the value of this attribute.*/
    public void setValue(java.math.BigDecimal value)
    {
        internalSetValue(value);
    }

    /** Updates this value with the value from another value holder.*/
    public void setValue(FndDecimal field)
    {
        setValue(field.getValue());
    }

    /** Copies the value of another field holding the same type of value.*/
    public void assign(FndDecimal from) throws SystemException
    {
        super.assign(from);
    }

    /** Parses this value from a string. */
    public void parseString(String value) throws ParseException
    {
        try
        {
            // A null or empty string clears the value but still marks the attribute set and
            // existent.
            if (value != null && value.length() != 0)
            {
                // Accepts BigDecimal string syntax such as "1.50" or "1E+3". Other text throws
                // NumberFormatException before assignment, so the old value is kept.
                this.value = new java.math.BigDecimal(value);
            }
            else
            {
                this.value = null;
            }
            set();
            setExistent();
        }
        catch (NumberFormatException ex)
        {
            throw new ParseException(ex, "ILLEGALDECVALUE: Illegal decimal value (&1) for attribute &2.&3", value, getParentRecord() == null ? "" : getParentRecord().getName(), getName());
        }
    }

    /**
     * Determines the relative ordering between two values.
     * Returns 1 if the specified attribute is not an FndDecimal.
     */
    public int compareTo(FndAttribute attr)
    {
        // BigDecimal.compareTo ignores scale, so 1.50 and 1.5 compare as 0. Two nulls compare
        // equal, a null on this side gives 1, and a non-FndDecimal attribute gives 1.
        return (this == attr ? 0 :
                ((attr instanceof FndDecimal) ?
                 (isNull() && attr.isNull() ? 0 :
                  (!isNull() ? (attr.isNull() ? -1 : getValue().compareTo(((FndDecimal)attr).getValue())) :
                   1)) :
                 1));
    }

    /** Returns a single SQL value that can be used for database access. */
    protected FndSqlValue toFndSqlValue()
    {
        if (isNull())
        {
            FndSqlValue val = new FndSqlValue(getName(), getSqlType());
            val.setNull();
            return val;
        }
        else
        {
            // The BigDecimal is passed on as is, keeping its scale, e.g. 1.50 stays 1.50.
            return new FndSqlValue(getName(), getValue());
        }
    }

    /**
     * Initializes the value of this attribute from a specified SQL data holder.
     */
    protected void setSqlValue(FndSqlData data, int colNr) throws IfsException
    {
        setValue(data.getBigDecimal(colNr));
    }

    /** Returns SQL type construction for this attribute. */
    protected FndSqlType getSqlType()
    {
        return FndSqlType.DECIMAL;
    }

    public FndSimpleCondition createBetweenCondition(BigDecimal value1, BigDecimal value2)
    {
        return super.createBetweenCondition(value1, value2);
    }

    public FndSimpleCondition createEqualCondition(BigDecimal value)
    {
        return super.createEqualCondition(value);
    }

    public FndSimpleCondition createGreaterThanCondition(BigDecimal value)
    {
        return super.createGreaterThanCondition(value);
    }

    public FndSimpleCondition createGreaterThanOrEqualCondition(BigDecimal value)
    {
        return super.createGreaterThanOrEqualCondition(value);
    }

    public FndSimpleCondition createLessThanCondition(BigDecimal value)
    {
        return super.createLessThanCondition(value);
    }

    public FndSimpleCondition createLessThanOrEqualCondition(BigDecimal value)
    {
        return super.createLessThanOrEqualCondition(value);
    }

    public FndSimpleCondition createNotEqualCondition(BigDecimal value)
    {
        return super.createNotEqualCondition(value);
    }

    /**
     * Creates an attribute with an anonymous meta. An invalid string throws ParseException.
     */
    public static FndDecimal valueOf(String value) throws ParseException
    {
        FndDecimal attr = new FndDecimal();
        attr.parseString(value);
        return attr;
    }
}
