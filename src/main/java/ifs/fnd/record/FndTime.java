package ifs.fnd.record;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.serialization.FndXmlSerializer;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 This class represents a time attribute
 */

public final class FndTime extends FndAbstractDate
{
   //
   // Create a time field that is null and not modified.
   //
   public FndTime()
   {
      super( FndAttributeType.TIME);
   }

   //
   // Create a named time field that is null and not modified.
   //
   public FndTime( String name)
   {
      super( FndAttributeType.TIME, name);
   }

   //
   // Create a named time field that is set to the value specified.
   //
   public FndTime( String name, Date value)
   {
      // Held as a java.util.Date; toFndSqlValue converts it to java.sql.Time when binding.
      super( FndAttributeType.TIME, name, value);
   }
   
   //
   // Create a time field that uses the given FndAttributeMeta object.
   //
   public FndTime( FndAttributeMeta meta)
   {
      super( meta);
      setType( FndAttributeType.TIME);
   }

   //
   // Create a time field that uses the given FndAttriuteMeta and value.
   //
   public FndTime( FndAttributeMeta meta, Time value)
   {
      super( meta, value);
      setType( FndAttributeType.TIME);
   }

   protected FndAttribute newAttribute(FndAttributeMeta meta)
   {
      return( new FndTime( meta));
   }

   //
   // Return the value of the time field. A java.util.Date object is returned.
   // Nulls are returned as null values.
   //
   public Date getValue()
   {
      return( (Date)internalGetValue());
   }

   public Date getValue(Date defaultValue)
   {
      return( isNull()? defaultValue : getValue());
   }
    
   //
   // Set the time field equal to the given value.
   //
   public void setValue( Date value)
   {
      internalSetValue( value);
   }
    
   // 
   // Set the value of the time field to the value of
   // another time field.
   //
   public void setValue( FndTime field)
   {
       setValue( field.getValue());
   }
    
   //
   // Assign another time attribute
   // (assign(null) set the attribute to null)
   //
   public void assign(FndTime from) throws SystemException
   {
        super.assign(from);
   }

   //
   // Converts the time value to a string and returns it.
   //
   public String toString()
   {
      // Reads the field directly. The format comes from the current FndContext, so the output
      // depends on the calling context.
      if( value != null)
      {
         SimpleDateFormat timeFormat = FndContext.getCurrentTimeFormat();
         return( timeFormat.format( getValue()));
      }
      else return null;
   }

   //
   // Parses and sets the time value from the given string.
   //
   public void parseString(String value) throws ParseException
   {
      try
      {
         // The display format is tried first and the XML format second. Only a failure of the XML
         // parse reaches the caller.
         parseString( value, FndContext.getCurrentTimeFormat());
      }
      catch( ParseException pex)
      {
         parseString( value, FndContext.getCurrentXMLTimeFormat());
      }
   }

   private void parseString( String value, SimpleDateFormat timeFormat) throws ParseException
   {
      try
      {
         // Null or empty input clears the value but still marks the attribute as set and existent.
         if( value != null && value.length() != 0)
            this.value = timeFormat.parseObject( value);
         else
            this.value = null;

         set();
         setExistent();
      }
      catch( java.text.ParseException pex)
      {
         throw new ParseException( pex, "ILLEGALTIMEVALUE: Illegal time value (&1) for attribute &2.&3",
                                        value, getParentRecord() == null ? "" : getParentRecord().getName(), getName());
      }
   }

   protected void formatValueToXml(FndXmlSerializer s) throws ParseException
   {
      SimpleDateFormat xmlDateFormatter = FndContext.getCurrentXMLTimeFormat();
      s.append(xmlDateFormatter.format(getValue()));
   }
   
   //
   // Compares two time fields and returns 0 if they are equal.
   // Returns 1 if "this" is "larger" than the given attribute and 
   // -1 if this is smaller. If the given attribute is of another
   // type 1 is always returned.
   //
   public int compareTo( FndAttribute attr)
   {
      if( this == attr) return 0;

      if( attr instanceof FndTime)
      {
        if( isNull() && attr.isNull())
           return 0;
        // Nulls sort after non-null values; a null this against a non-null time falls through and
        // returns 1.
        if( !isNull())
        {
            if( attr.isNull())
               return -1;
            return ( getValue().compareTo( ((FndTime)attr).getValue() ));
        }
      }

      return 1;
   }
   
    // Protected Methods

    protected FndSqlValue toFndSqlValue()
    {
       // null is null
       if (isNull())
       {
          FndSqlValue val = new FndSqlValue(getName(), getSqlType() );
          val.setNull();
          return( val );
       }

       // The java.sql.Time carries the same millisecond value as the stored Date.
       return( new FndSqlValue(getName(), new Time( getValue().getTime())));
    }

    protected void setSqlValue( FndSqlData data, int colNr) throws IfsException
    {
       // Converted back to a plain java.util.Date so getValue always returns that type; a null
       // column becomes setNull.
       Time time = data.getTime( colNr);
       if( time != null)
           setValue( new Date( time.getTime()));
       else setNull();
    }

    protected FndSqlType getSqlType()
    {
       return FndSqlType.TIME;
    }

    // Public Condition Factory Methods
    
    public FndSimpleCondition createBetweenCondition( Time value1, Time value2 )
    {
       return super.createBetweenCondition(value1, value2);
    }

    public FndSimpleCondition createEqualCondition( Time value )
    {
       return super.createEqualCondition(value);
    }

    public FndSimpleCondition createGreaterThanCondition( Time value )
    {
       return super.createGreaterThanCondition(value);
    }

    public FndSimpleCondition createGreaterThanOrEqualCondition( Time value )
    {
       return super.createGreaterThanOrEqualCondition(value);
    }

    public FndSimpleCondition createLessThanCondition( Time value )
    {
       return super.createLessThanCondition(value);
    }

    public FndSimpleCondition createLessThanOrEqualCondition( Time value )
    {
       return super.createLessThanOrEqualCondition(value);
    }

    public FndSimpleCondition createNotEqualCondition( Time value )
    {
       return super.createNotEqualCondition(value);
    }

    public FndSimpleCondition createBetweenCondition(FndTime attr1, FndTime attr2)
    {
      return new FndSimpleCondition(this, FndQueryOperator.BETWEEN, attr1, attr2);
    }

    public FndSimpleCondition createEqualCondition(FndTime attr)
    {
      return new FndSimpleCondition(this, FndQueryOperator.EQUAL, attr, null);
    }

    public FndSimpleCondition createGreaterThanCondition(FndTime attr)
    {
      return new FndSimpleCondition(this, FndQueryOperator.GREATER_THAN, attr, null);
    }

    public FndSimpleCondition createGreaterThanOrEqualCondition(FndTime attr)
    {
      return new FndSimpleCondition(this, FndQueryOperator.GREATER_THAN_OR_EQUAL, attr, null);
    }

    public FndSimpleCondition createLessThanCondition(FndTime attr)
    {
      return new FndSimpleCondition(this, FndQueryOperator.LESS_THAN, attr, null);
    }

    public FndSimpleCondition createLessThanOrEqualCondition(FndTime attr)
    {
      return new FndSimpleCondition(this, FndQueryOperator.LESS_THAN_OR_EQUAL, attr, null);
    }

    public FndSimpleCondition createNotEqualCondition(FndTime attr)
    {
      return new FndSimpleCondition(this, FndQueryOperator.NOT_EQUAL, attr, null);
    }
    
    protected Object cloneValue() throws CloneNotSupportedException
    {
       // Date is mutable, so the clone gets its own copy rather than sharing it.
       if( !isNull())
          return( (Date)getValue().clone());
       else return( null);
    }
    
    public static FndTime valueOf(String value) throws ParseException
    {
       FndTime attr = new FndTime();
       attr.parseString(value);
       return attr;
    }
 
}
