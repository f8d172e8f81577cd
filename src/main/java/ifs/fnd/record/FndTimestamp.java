package ifs.fnd.record;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.serialization.FndXmlSerializer;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * FndTimestamp attribute holds Date and Time. Values are formatted and parsed using the timestamp format
 * in FndContext.
 */
public final class FndTimestamp extends FndAbstractDate
{
    //======================================================================
    // Constructors
    //======================================================================

    public FndTimestamp()
    {
        // The attribute type is fixed to TIMESTAMP by every constructor, so getValue() can cast
        // the stored value to Date.
        super(FndAttributeType.TIMESTAMP);
    }
    
    public FndTimestamp(String name)
    {
        super(FndAttributeType.TIMESTAMP, name);
    }
    
    public FndTimestamp(String name, Date value)
    {
        super(FndAttributeType.TIMESTAMP, name, value);
    }
    
    /**
     * The meta constructor takes no type, so the type is set afterwards.
     */
    public FndTimestamp(FndAttributeMeta meta)
    {
        super(meta);
        setType(FndAttributeType.TIMESTAMP);
    }
    
    public FndTimestamp(FndAttributeMeta meta, java.sql.Timestamp value)
    {
        super(meta, value);
        setType(FndAttributeType.TIMESTAMP);
    }
    
    
    //======================================================================
    // Own Public methods
    //======================================================================
    protected FndAttribute newAttribute(FndAttributeMeta meta)
    {
        return new FndTimestamp(meta);
    }

    /**
     * Returns null when the attribute has no value.
     */
    public Date getValue()
    {
        return (Date)internalGetValue();
    }
    
    /**
     * The default is returned only when the attribute is null, never in place of a stored value.
     */
    public Date getValue(Date defaultValue)
    {
        return isNull() ? defaultValue : getValue();
    }
    
    public void setValue(Date value)
    {
        internalSetValue(value);
    }
    
    /**
     * Takes the other attribute's value, so a null source makes this attribute null.
     */
    public void setValue(FndTimestamp field)
    {
        setValue(field.getValue());
    }

    /**
     * This will copy the given attribute to this attribute.
     * @param from attribute to use for assignment.
     */
    public void assign(FndTimestamp from) throws SystemException
    {
        super.assign(from);
    }

    /**
     * Returns null for a null value instead of formatting it.
     */
    public String toString()
    {
        if(value != null)
        {
            SimpleDateFormat timestampFormat = FndContext.getCurrentTimestampFormat();
            return toString(timestampFormat);
        }
        else
            return null;
    }

    /**
     * Converts the value of this attribute to String.
     * @param timestampFormat overrides the FndTimestampFormat set in FndContext. 
     */
    public String toString(SimpleDateFormat timestampFormat)
    {
        return timestampFormat.format(getValue());
    }

    /**
     * The context timestamp format is tried first and the XML timestamp format second, so text
     * written by formatValueToXml can be read back. If both fail, the ParseException from the XML
     * attempt is thrown.
     */
    public void parseString(String value) throws ParseException
    {
        try
        {
            parseString(value, FndContext.getCurrentTimestampFormat());
        }
        catch (ParseException e)
        {
            parseString(value, FndContext.getCurrentXMLTimestampFormat());
        }
    }

    private void parseString(String value, SimpleDateFormat timestampFormat) throws ParseException
    {
        try
        {
            // Null or empty text never reaches a format. It clears the value but still marks the
            // attribute as set and existent.
            if(value != null && value.length() != 0)	
                this.value = timestampFormat.parse(value);
            else	
                this.value = null;
            set();	
            setExistent();	
        }
        catch (java.text.ParseException e)
        {
            throw new ParseException(e, "ILLEGALTIMEVALUE: Illegal timestamp value (&1) for attribute &2.&3", value, getParentRecord() == null ? "" : getParentRecord().getName(), getName());
        }
    }
    
    /**
     * Always uses the XML timestamp format, whatever the context display format is, so the output
     * is independent of the current timestamp format.
     */
    protected void formatValueToXml(FndXmlSerializer s) throws ParseException
    {
        SimpleDateFormat xmlDateFormatter = FndContext.getCurrentXMLTimestampFormat();
        s.append(xmlDateFormatter.format(getValue()) );
    }

    public int compareTo(FndAttribute attr)
    {
        // Same instance, or both values null, compare as equal. A non-null value sorts before a null
        // one, and is otherwise compared with the other attribute's value.
        if (this == attr)
            return 0;
        
        // CAUTION! Will return non-zero if attributes are not of same type.
        
        if (attr instanceof FndTimestamp)
        {
            if (this.isNull() && attr.isNull()) 
                return 0;
                
            if (!isNull() && attr.isNull())
                return -1;

            if (!isNull()) 
                return getValue().compareTo(((FndTimestamp)attr).getValue());            
        }
        
        return 1; 
    }
    
    /**
     * A null value is sent as a SQL null that is still typed TIMESTAMP. A non-null value becomes a
     * java.sql.Timestamp with the same millisecond count.
     */
    protected FndSqlValue toFndSqlValue()
    {
        if (isNull())
        {
            FndSqlValue val = new FndSqlValue(getName(), getSqlType());
            val.setNull();
            return val;
        }
        return new FndSqlValue(getName(), new java.sql.Timestamp(getValue().getTime()));
    }


    /**
     * A null column clears the current value.
     */
    protected void setSqlValue(FndSqlData data, int colNr) throws IfsException
    {
        Timestamp ts = data.getTimestamp(colNr);
        
        if (ts != null) 
            setValue(new Date(ts.getTime()));
        else
            setNull();
    }
    
    protected FndSqlType getSqlType() 
    {
        return FndSqlType.TIMESTAMP;
    }
    
    /**
     * These overloads compare with a java.sql.Timestamp constant. The overloads below compare with
     * another attribute, and only BETWEEN uses the second operand.
     */
    public FndSimpleCondition createBetweenCondition(Timestamp value1, Timestamp value2)
    {
        return super.createBetweenCondition(value1, value2);
    }

    public FndSimpleCondition createEqualCondition(Timestamp value)
    {
        return super.createEqualCondition(value);
    }

    public FndSimpleCondition createGreaterThanCondition(Timestamp value)
    {
        return super.createGreaterThanCondition(value);
    }

    public FndSimpleCondition createGreaterThanOrEqualCondition(Timestamp value)
    {
        return super.createGreaterThanOrEqualCondition(value);
    }

    public FndSimpleCondition createLessThanCondition(Timestamp value)
    {
        return super.createLessThanCondition(value);
    }

    public FndSimpleCondition createLessThanOrEqualCondition(Timestamp value)
    {
        return super.createLessThanOrEqualCondition(value);
    }

    public FndSimpleCondition createNotEqualCondition(Timestamp value)
    {
        return super.createNotEqualCondition(value);
    }
    
    // -----------------------------------------------------------------------
    // Create Fnd Conditions
    // -----------------------------------------------------------------------
    
    /**
     * Returns a condition constructed from a Fnd attribute.
     */
    public FndSimpleCondition createBetweenCondition(FndTimestamp attr1, FndTimestamp attr2)
    {
        return new FndSimpleCondition(this, FndQueryOperator.BETWEEN, attr1, attr2);
    }

    /**
     * Returns a condition constructed from a Fnd attribute.
     */
    public FndSimpleCondition createEqualCondition(FndTimestamp attr)
    {
        return new FndSimpleCondition(this, FndQueryOperator.EQUAL, attr, null);
    }

    /**
     * Returns a condition constructed from a Fnd attribute.
     */
    public FndSimpleCondition createGreaterThanCondition(FndTimestamp attr)
    {
        return new FndSimpleCondition(this, FndQueryOperator.GREATER_THAN, attr, null);
    }
    
    /**
     * Returns a condition constructed from a Fnd attribute.
     */
    public FndSimpleCondition createGreaterThanOrEqualCondition(FndTimestamp attr)
    {
        return new FndSimpleCondition(this, FndQueryOperator.GREATER_THAN_OR_EQUAL, attr, null);
    }

    /**
     * Returns a condition constructed from a Fnd attribute.
     */
    public FndSimpleCondition createLessThanCondition(FndTimestamp attr)
    {
        return new FndSimpleCondition(this, FndQueryOperator.LESS_THAN, attr, null);
    }
    
    /**
     * Returns a condition constructed from a Fnd attribute.
     */
    public FndSimpleCondition createLessThanOrEqualCondition(FndTimestamp attr)
    {
        return new FndSimpleCondition(this, FndQueryOperator.LESS_THAN_OR_EQUAL, attr, null);
    }

    /**
     * Returns a condition constructed from a Fnd attribute.
     */
    public FndSimpleCondition createNotEqualCondition(FndTimestamp attr)
    {
        return new FndSimpleCondition(this, FndQueryOperator.NOT_EQUAL, attr, null);
    }

    /**
     * Date is mutable, so the clone keeps the copy from sharing the same Date object.
     */
    protected Object cloneValue() throws CloneNotSupportedException
    {
        if (!isNull())
            return getValue().clone(); // returns Date
        else
            return null;
    }

    /**
     * Creates a timestamp attribute from a string value.
     * @param value value to be parsed as a string
     * @return a created FndTimestamp instance
     */
    public static FndTimestamp valueOf(String value) throws ParseException
    {
        FndTimestamp attr = new FndTimestamp();        
        attr.parseString(value);
        return attr;
    }
    
}
