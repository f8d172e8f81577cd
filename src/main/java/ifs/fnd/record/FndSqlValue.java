package ifs.fnd.record;

import ifs.fnd.base.SystemException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 This class represents a value and a type.
 */
 
public final class FndSqlValue
{
   /**
    * Fixed at construction; setNull clears only the value, so a null value still reports its SQL
    * type.
    */
   private final FndSqlType type;
   private final String name;
   private Object value;
   /**
    * Starts as IN; setDirection accepts only the three constants below.
    */
   private int direction = DIRECTION_IN;

   public static final int DIRECTION_IN    = 0;
   public static final int DIRECTION_OUT   = 1;
   public static final int DIRECTION_INOUT = 2;
   //
   // Create a FndSqlValue with a certain type and name.
   //
   public FndSqlValue( String name, FndSqlType type)
   {
      this.name     = name;
      this.type     = type;
   }

   //
   // Create a FndSqlValue based on a long text or a text value.
   //
   public FndSqlValue( String name, String value, boolean isLong)
   {
      // isLong selects LONG here, not LONG_TEXT; LONG_TEXT comes only from the four-argument
      // constructor.
      this.name = name;
      if (isLong)
      {
         type = FndSqlType.LONG;
      }
      else
      {
         type = FndSqlType.TEXT;
      }
      this.value = value;
   }

   /**
    * isLong counts only together with isText; isLong without isText still gives STRING.
    */
   public FndSqlValue( String name, String value, boolean isText, boolean isLong)
   {
      this.name = name;
      if (isText && isLong)
      {
         type = FndSqlType.LONG_TEXT;
      }
      else if (isText)
      {
         type = FndSqlType.TEXT;     // normal text
      }
      else
      {
         type = FndSqlType.STRING;
      }
      this.value = value;
   }

   /**
    * Defaults to TEXT, the same as passing isText true and isLong false.
    */
   public FndSqlValue( String name, String value)
   {
      this(name, value, true, false);
   }

   //
   // Create a FndSqlValue with a certain boolean value and name.
   //
   public FndSqlValue( String name, boolean value)
   {
      this.name = name;
      type      = FndSqlType.BOOLEAN;
      // Stored boxed as Boolean, which is what getBooleanValue casts to.
      this.value = value;
   }
   
   //
   // Create a FndSqlValue with a certain date value and name.
   //
   public FndSqlValue( String name, Date value)
   {
      this.name = name;
      type     = FndSqlType.DATE;
      this.value = value;
   }

   //
   // Create a FndSqlValue with a certain time value and name.
   //
   public FndSqlValue( String name, Time value)
   {
      this.name = name;
      type      = FndSqlType.TIME;
      this.value = value;
   }

   //
   // Create a FndSqlValue with a certain timestamp value and name.
   //
   public FndSqlValue( String name, Timestamp value)
   {
      this.name = name;
      type      = FndSqlType.TIMESTAMP;
      this.value = value;
   }

   //
   // Create a FndSqlValue with a certain decimal value and name.
   //
   public FndSqlValue( String name, BigDecimal value)
   {
      this.name = name;
      type      = FndSqlType.DECIMAL;
      this.value = value;
   }

   //
   // Create a FndSqlValue with a certain long value and name.
   //
   public FndSqlValue( String name, long value)
   {
      this.name = name;
      type      = FndSqlType.INTEGER;
      // Stored boxed as Long, so getLongValue and objectToFndSqlValue must cast to Long, not
      // Integer.
      this.value = value;
   }

   //
   // Create a FndSqlValue with a certain double value and name.
   //
   public FndSqlValue( String name, double value)
   {
      this.name = name;
      type      = FndSqlType.NUMBER;
      // Stored boxed as Double, matching the cast in getDoubleValue.
      this.value = value;
   }

   //
   // Create a FndSqlValue with a certain binary value and name.
   //
   public FndSqlValue( String name, byte[]value)
   {
      this.name = name;
      type      = FndSqlType.BINARY;
      this.value = value;
   }

   /**
    * The only constructor that can produce LONGRAW.
    */
   public FndSqlValue(String name, byte[] value, boolean isLongRaw)
   {
      if (isLongRaw)
      {
         type = FndSqlType.LONGRAW;
      }
      else
      {
         type = FndSqlType.BINARY;
      }
      this.name = name;
      this.value = value;
   }


   //
   // Return true if this value is null.
   //
   public boolean isNull()
   {
      return (value == null);
   }

   //
   // Set a null value. The FndSqlValue type is not changed.
   //
   public void setNull()
   {
      value = null;
   }

   //
   // Return the type of this value.
   //
   public FndSqlType getType()
   {
      return type;
   }
 
    public String getName()
    {
       return name;
    }

    //
    // Get the current value as a string. This method should only be
    // called if the type of this value has returned a Types.STRING 
    // or a Types.LONG_TEXT
    //
    public String getStringValue()
    {
       return (String)(value);
    }

    //
    // Get the current value as a long. This method should only be
    // called if the type of this value has returned a Types.INTEGER.
    //
    public long getLongValue()
    {
      // Unboxing a null value throws NullPointerException; check isNull first. The same applies to
      // getDoubleValue and getBooleanValue.
      return ((Long)value).longValue();
    }

    //
    // Get the current value as a date. This method should only be
    // called if the type of this value has returned a Types.DATE
    //
    public Date getDateValue()
    {
      return (Date)value;
    }

    //
    // Get the current value as a time. This method should only be
    // called if the type of this value has returned a Types.TIME
    //
    public Time getTimeValue()
    {
      return (Time)value;
    }

    //
    // Get the current value as a timestamp. This method should only be
    // called if the type of this value has returned a Types.TIMESTAMP
    //
    public Timestamp getTimestampValue()
    {
      return (Timestamp)value;
    }

    //
    // Get the current value as a decimal. This method should only be
    // called if the type of this value has returned a Types.DECIMAL
    //
    public BigDecimal getDecimalValue()
    {
      return (BigDecimal) value;
    }

    //
    // Get the current value as a double. This method should only be
    // called if the type of this value has returned a Types.NUMBER
    //
    public double getDoubleValue()
    {
      return ((Double)value).doubleValue();
    }

    //
    // Get the current value as a binary. This method should only be
    // called if the type of this value has returned a Types.BINARY
    //
    public byte[] getBinaryValue()
    {
       return (byte[]) value;
    }

    //
    // Get the current value as a boolean. This method should only be
    // called if the type of this value has returned a Types.BOOLEAN
    //
    public boolean getBooleanValue()
    {
      return ((Boolean) value).booleanValue();
    }

    //
    // Get the current value as a java.lang.Object (value wrapper object)
    //
    public Object getValue()
    {
       return value;
    }

   /**
    * The value must be the wrapper class that matches type, or the cast throws ClassCastException.
    * A null value works for object types but fails on unboxing for BOOLEAN, INTEGER and NUMBER.
    * BINARY and LONGRAW are not handled and reach the exception at the end.
    */
   public static FndSqlValue objectToFndSqlValue( Object value, String name, FndSqlType type) throws SystemException
   {
      if (type == FndSqlType.BOOLEAN)
         return new FndSqlValue( name, ((Boolean)value).booleanValue());
      if (type == FndSqlType.DATE)
         return new FndSqlValue( name, (Date)value);
       if (type == FndSqlType.DECIMAL)
          return new FndSqlValue( name, (BigDecimal)value);
       if (type == FndSqlType.INTEGER)
          return new FndSqlValue( name, ((Long)value).longValue());
      if (type == FndSqlType.LONG_TEXT)
         return new FndSqlValue( name, (String)value, true, true);   
       if (type == FndSqlType.LONG)
          return new FndSqlValue( name, (String)value, true);
       if (type == FndSqlType.NUMBER)
          return new FndSqlValue( name, ((Double)value).doubleValue());
            if (type == FndSqlType.STRING)
                return new FndSqlValue( name, (String)value, false, false);
      if (type == FndSqlType.TEXT)
         return new FndSqlValue( name, (String)value, true, false);
       if (type == FndSqlType.TIME)
          return new FndSqlValue( name, (Time)value);
       if (type == FndSqlType.TIMESTAMP)
          return new FndSqlValue( name, (Timestamp)value);

       throw new SystemException( "OBJTOSQL:Unable to convert object to FndSqlValue (type = &1", type.getName());
   }

   //
   // Set the direction of this parameter
   //  
   public void setDirection(int direction) throws SystemException
   {
      // Any other int is rejected, so direction always holds one of the three constants.
      if ((direction != DIRECTION_IN) &&
          (direction != DIRECTION_OUT) &&
          (direction != DIRECTION_INOUT))
         throw new SystemException( "SQLVALDIR:Invalid parameter direction");
         
      this.direction = direction;
   }

   //
   // Get the direction of this parameter
   //
   public int getDirection()
   {
      return direction;
   }
   
   public String getDirectionName()
   {
      switch (direction)
      {
        case DIRECTION_IN:
           return "IN";
        
        case DIRECTION_OUT:
           return "OUT";

        case DIRECTION_INOUT:
           // The name is spelled with an underscore, unlike the constant.
           return "IN_OUT";
      }

      // Not reached while setDirection guards the field; it matches the default direction.
      return "IN";
   }

}
