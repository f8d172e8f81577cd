package ifs.fnd.record;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Specialization of FndAttribute for storing dates.
 */
public final class FndDate extends FndAbstractDate
{
    /**
     * Creates a new attribute.
     * Uses an anonymous meta. <I>Should be avoided.</I>
     */
    public FndDate()
    {
        super(FndAttributeType.DATE);
    }

    /**
     * Creates a new attribute.
     * Uses an anonymous meta. <I>Should be avoided.</I>
     */
    public FndDate(String name)
    {
        super(FndAttributeType.DATE, name);
    }

    /**
     * Creates a new attribute with a specified value.
     * Uses an anonymous meta. <I>Should be avoided.</I>
     */
    public FndDate(String name, java.util.Date value)
    {
        super(FndAttributeType.DATE, name, value);
    }

    /** Creates a new attribute that uses a specified meta. */
    public FndDate(FndAttributeMeta meta)
    {
        super(meta);
        // After the meta-based constructor, the type is set explicitly to DATE.
        setType(FndAttributeType.DATE);
    }

    /** Creates a new attribute for a specified meta with a specified value. */
    public FndDate(FndAttributeMeta meta, java.util.Date value)
    {
        // The type is set to DATE here as well, after the value is stored.
        super(meta, value);
        setType(FndAttributeType.DATE);
    }

    protected FndAttribute newAttribute(FndAttributeMeta meta)
    {
        return(new FndDate(meta));
    }

    /** Returns the value of this attribute */
    public java.util.Date getValue()
    {
        return(java.util.Date)internalGetValue();
    }

    /** Returns the value of this attribute, or a specified default value if the value is 
    null.  */
    public java.util.Date getValue(java.util.Date defaultValue)
    {
        return isNull() ? defaultValue : getValue();
    }

    /** Sets the value of this attribute. */
    public void setValue(java.util.Date value)
    {
        internalSetValue(value);
    }

    /** Updates this value with the value from another value holder. */
    public void setValue(FndDate field)
    {
        setValue(field.getValue());
    }

    /** Copies the value of another field holding the same type of value. */
    public void assign(FndDate from) throws SystemException
    {
        super.assign(from);
    }

    /** Formats this value to a string. */
    public String toString()
    {
        // Formatting uses the current context's date format, so the same value can print
        // differently per context. A null value gives null, not an empty string.
        if (value != null)
        {
            SimpleDateFormat dateFormat = FndContext.getCurrentDateFormat();
            return dateFormat.format(getValue());
        }
        else
            return null;
    }

    /** Parses this value from a string. */
    public void parseString(String value) throws ParseException
    {
        // Parsing uses the current context's date format, which must match the text being parsed.
        parseString(value, FndContext.getCurrentDateFormat());
    }

    /** Parses this value from a string. */
    private void parseString(String value, SimpleDateFormat dateFormat) throws ParseException
    {
        try
        {
            // A null or empty string clears the value. The attribute is still marked set and
            // existent.
            if (value != null && value.length() != 0)
            {
                // If parsing fails, the exception is thrown before assignment, so the old value
                // stays and the attribute is not marked set.
                this.value = dateFormat.parse(value);
            }
            else
            {
                this.value = null;
            }
            set();
            setExistent();
        }
        catch (java.text.ParseException ex)
        {
            throw new ParseException(ex, "ILLEGALDATEVALUE: Illegal date value (&1) for attribute &2.&3", value, getParentRecord() == null ? "" : getParentRecord().getName(), getName());
        }
    }

    /**
     * Determines the relative ordering between two values.
     * Returns 1 if the specified attribute is not an FndDate.
     */
    public int compareTo(FndAttribute attr)
    {
        // Two nulls compare equal. When only this side is null the result is 1, so a null sorts
        // after a value. A non-FndDate attribute also gives 1.
        return (this == attr ? 0 :
                ((attr instanceof FndDate) ?
                 (isNull() && attr.isNull() ? 0 :
                  (!isNull() ? (attr.isNull() ? -1 : getValue().compareTo(((FndDate)attr).getValue())) :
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
            // Converted to a java.sql.Date through the epoch milliseconds of the stored value.
            return new FndSqlValue(getName(), new java.sql.Date(getValue().getTime()));
        }
    }

    /**
     * Initializes the value of this attribute from a specified SQL data holder.
     */
    protected void setSqlValue(FndSqlData data, int colNr) throws IfsException
    {
        setValue(data.getDate(colNr));
    }

    /** Returns SQL type construction for this attribute. */
    protected FndSqlType getSqlType()
    {
        return FndSqlType.DATE;
    }

    public FndSimpleCondition createBetweenCondition(Date value1, Date value2)
    {
        return super.createBetweenCondition(value1, value2);
    }

    public FndSimpleCondition createEqualCondition(Date value)
    {
        return super.createEqualCondition(value);
    }

    public FndSimpleCondition createGreaterThanCondition(Date value)
    {
        return super.createGreaterThanCondition(value);
    }

    public FndSimpleCondition createGreaterThanOrEqualCondition(Date value)
    {
        return super.createGreaterThanOrEqualCondition(value);
    }

    public FndSimpleCondition createLessThanCondition(Date value)
    {
        return super.createLessThanCondition(value);
    }

    public FndSimpleCondition createLessThanOrEqualCondition(Date value)
    {
        return super.createLessThanOrEqualCondition(value);
    }

    public FndSimpleCondition createNotEqualCondition(Date value)
    {
        return super.createNotEqualCondition(value);
    }

    public FndSimpleCondition createBetweenCondition(FndDate attr1, FndDate attr2)
    {
        // Operands are other attributes instead of literal values. The second operand is used only
        // for BETWEEN.
        return new FndSimpleCondition(this, FndQueryOperator.BETWEEN, attr1, attr2);
    }

    public FndSimpleCondition createEqualCondition(FndDate attr)
    {
        // Single-operand operators pass null as the second operand.
        return new FndSimpleCondition(this, FndQueryOperator.EQUAL, attr, null);
    }

    public FndSimpleCondition createGreaterThanCondition(FndDate attr)
    {
        return new FndSimpleCondition(this, FndQueryOperator.GREATER_THAN, attr, null);
    }

    public FndSimpleCondition createGreaterThanOrEqualCondition(FndDate attr)
    {
        return new FndSimpleCondition(this, FndQueryOperator.GREATER_THAN_OR_EQUAL, attr, null);
    }

    public FndSimpleCondition createLessThanCondition(FndDate attr)
    {
        return new FndSimpleCondition(this, FndQueryOperator.LESS_THAN, attr, null);
    }

    public FndSimpleCondition createLessThanOrEqualCondition(FndDate attr)
    {
        return new FndSimpleCondition(this, FndQueryOperator.LESS_THAN_OR_EQUAL, attr, null);
    }

    public FndSimpleCondition createNotEqualCondition(FndDate attr)
    {
        return new FndSimpleCondition(this, FndQueryOperator.NOT_EQUAL, attr, null);
    }

    protected Object cloneValue() throws CloneNotSupportedException
    {
        if (!isNull())
        {
            // java.util.Date is mutable, so the clone gets its own copy rather than sharing the
            // instance.
            return(getValue()).clone();
        }
        else 
            return null;
    }

    /**
     * Uses an anonymous meta and the current context's date format.
     */
    public static FndDate valueOf(String value) throws ParseException
    {
        FndDate attr = new FndDate();
        attr.parseString(value);
        return attr;
    }
}
