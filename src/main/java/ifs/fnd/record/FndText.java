package ifs.fnd.record;

import ifs.fnd.base.ApplicationException;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.serialization.FndXmlSerializer;
import ifs.fnd.util.Str;

/**
 This class represents a text attribute that may contain large values.
 */

public class FndText extends FndAbstractString
{
   /**
    * Controls the SQL mapping: NORMAL gives TEXT, LONG gives LONG, CLOB gives LONG_TEXT. Any other
    * value falls into the NORMAL branches.
    */
   private int storage = NORMAL;

   // Types of storage available.
   public static final int    NORMAL = 0;
   public static final int    LONG   = 1;
   public static final int    CLOB   = 2;

   //
   // Create a text field that is null and not modified.
   //
   public FndText()
   {
      super( FndAttributeType.TEXT);
   }

   //
   // Create a named text field that is null and not modified.
   //
   public FndText( String name)
   {
      super( FndAttributeType.TEXT, name);
   }

   //
   // Create a named text field that is null and not modified and 
   // depending on the isClob-flag NORMAL or CLOB storage.
   //
   public FndText( String name, boolean isClob)
   {
      super( FndAttributeType.TEXT, name);
      if( isClob ) storage = CLOB;
   }

   //
   // Create a named text field that is null and not modified and 
   // with the specified storage type.
   //
   public FndText( String name, int storage)
   {
      super( FndAttributeType.TEXT, name);
      // Not validated; an unknown value behaves as NORMAL.
      this.storage = storage;
   }

   //
   // Create a named text field that is set to the value specified.
   //
   public FndText( String name, String value)
   {
      super( FndAttributeType.TEXT, name, value);
   }

   //
   // Create a text field that uses the given FndAttributeMeta object.
   //
   public FndText( FndAttributeMeta meta)
   {
      super( meta);
      setType( FndAttributeType.TEXT);
   }

   //
   // Create a text field that uses the given FndAttributeMeta and storage type
   //
   public FndText(FndAttributeMeta meta, boolean isClob)
   {
      super(meta);
      setType(FndAttributeType.TEXT);
      if (isClob)
         storage = CLOB;
   }

   public FndText(FndAttributeMeta meta, int storage)
   {
      super(meta);
      setType(FndAttributeType.TEXT);
      this.storage = storage;
   }

   //
   // Create a text field that uses the given FndAttriuteMeta and value.
   //
   public FndText( FndAttributeMeta meta, String value)
   {
      super( meta, value);
      setType( FndAttributeType.TEXT);
   }

   protected FndAttribute newAttribute(FndAttributeMeta meta)
   {
      // Passes storage on so the new attribute maps to the same SQL type.
      return( new FndText( meta, storage));
   }

   //
   // Return the value of the attribute. Null values are returned as null.
   //
   public String getValue()
   {
      return( (String)internalGetValue());
   }
   
   public String getValue( String defaultValue)
   {
      return( isNull() ? defaultValue : getValue());
   }
   
    //
    // Returns the value; trimmed and empty strings as null.
    //
    public String getTrimmedValue()
    {
        String val = getValue();
        if (val != null)
           val = val.trim();
        // A blank value such as "  " is returned as null.
        return( Str.isEmpty( val)? null : val);
    }
    
    //
    // Returns the value; trimmed and null if the value is null or empty.
    // Otherwise returns the specified default value.
    //
    public String getTrimmedValue( String defaultValue)
    {
        // A blank default is also turned into null. For example, a null value with default " x "
        // returns "x".
        String val = getTrimmedValue();
        if (val != null)
            return( val);

        // val was null;
        if (defaultValue != null)
        {
            defaultValue = defaultValue.trim();

            if( Str.isEmpty( defaultValue))
                defaultValue = null;
        }
        return( defaultValue);
    }

   //
   // Set the text attribute equal to the given value.
   //
   public void setValue( String value) throws ApplicationException
   {
      internalSetValue( value);
   }
    
   // 
   // Set the value of the attribute to the value of
   // another text field.
   //
   public void setValue( FndText field) throws ApplicationException
   {
       setValue( field.getValue());
   }

    //
    // Assign another attribute of same type
    // (assign(null) set the attribute to null)
    //
    public void assign(FndText from) throws SystemException, ApplicationException
    {
        super.assign(from);
    }
    
   //
   // Compares two attributes of the same type and returns 0 if they are equal.
   // Returns 1 if "this" is "larger" than the given attribute and 
   // -1 if this is smaller. If the given attribute is of another
   // type 1 is always returned.
   //
   public int compareTo( FndAttribute attr)
   {
      // Nulls sort after non-null values. Non-null values use String.compareTo, which is
      // case-sensitive.
      if( this == attr) return 0;

      if( attr instanceof FndText )
      {
         if (isNull() && attr.isNull())
            return 0;

         if (isNull())
            return 1;

         if (attr.isNull())
            return -1;

         return( getValue().compareTo( ((FndText)attr).getValue()));
      }
      else return 1;
   }

   // Support for XML Representation
   protected void formatValueToXml(FndXmlSerializer s) throws ParseException
   {
      super.formatValueToXml(s);
   }
   
   // Protected Methods

   protected FndSqlValue toFndSqlValue()
   {
      // null is null
      if (isNull())
      {
         FndSqlValue val = null;
         // Normal or CLOB-null value?
         val = new FndSqlValue( getName(), getSqlType() );
         val.setNull();
         return( val );
      }

      switch (storage)
      {
         case LONG:
            // The three-argument constructor with true yields FndSqlType.LONG.
            return( new FndSqlValue(getName(), getValue(), true ));
            
         case CLOB:
            return( new FndSqlValue(getName(), getValue(), true, true ));
         
         default:
            return( new FndSqlValue(getName(), getValue(), true, false ));
      }
   }
   
   protected void setSqlValue( FndSqlData data, int colNr) throws IfsException
   {
      // Each read method must match the type from getSqlType: getString for LONG, getLongText for
      // CLOB, getText otherwise.
      switch (storage)
      {
         case LONG:
            setValue( data.getString( colNr));
            break;
            
         case CLOB:
            setValue( data.getLongText( colNr));
            break;
            
         default:
            setValue( data.getText( colNr));
      }
   }
   
   protected FndSqlType getSqlType()
   {
      switch (storage)
      {
         case LONG:
            return FndSqlType.LONG;
         case CLOB:
            return FndSqlType.LONG_TEXT;
         default:
            return FndSqlType.TEXT;
      }
   }

   // Returns true if long serialization needed
   public boolean isLong()
   {
      // Only CLOB counts; LONG storage is serialised like normal text.
      return (storage == CLOB);
   }

   // Public Condition Factory Methods
   
   public FndSimpleCondition createBetweenCondition(String value1, String value2 )
   {
      return super.createBetweenCondition(value1, value2);
   }

   public FndSimpleCondition createEqualCondition( String value )
   {
      return super.createEqualCondition(value);
   }

   public FndSimpleCondition createGreaterThanCondition( String value )
   {
      return super.createGreaterThanCondition(value);
   }

   public FndSimpleCondition createGreaterThanOrEqualCondition( String value )
   {
      return super.createGreaterThanOrEqualCondition(value);
   }

   public FndSimpleCondition createLessThanCondition( String value )
   {
      return super.createLessThanCondition(value);
   }

   public FndSimpleCondition createLessThanOrEqualCondition( String value )
   {
      return super.createLessThanOrEqualCondition(value);
   }

   public FndSimpleCondition createNotEqualCondition( String value )
   {
      return super.createNotEqualCondition(value);
   }

   public FndSimpleCondition createLikeCondition(String value)
   {
      return new FndSimpleCondition(this, FndQueryOperator.LIKE, value);
   }
   public FndSimpleCondition createNotLikeCondition(String value)
   {
      return new FndSimpleCondition(this, FndQueryOperator.NOT_LIKE, value);
   }
   
   public FndSimpleCondition createLikeIgnoreCaseCondition(String value)
   {
      return new FndSimpleCondition(this, FndQueryOperator.LIKE_IGNORE_CASE, value);
   }
   public FndSimpleCondition createNotLikeIgnoreCaseCondition(String value)
   {
      return new FndSimpleCondition(this, FndQueryOperator.NOT_LIKE_IGNORE_CASE, value);
   }
   public FndSimpleCondition createEqualIgnoreCaseCondition(String value)
   {
      return new FndSimpleCondition(this, FndQueryOperator.EQUAL_IGNORE_CASE, value);
   }
   public FndSimpleCondition createNotEqualIgnoreCaseCondition(String value)
   {
      return new FndSimpleCondition(this, FndQueryOperator.NOT_EQUAL_IGNORE_CASE, value);
   }

   public static FndText valueOf(String value) throws ParseException
   {
      // The result has no name, only the parsed value.
      FndText attr = new FndText();
      attr.parseString(value);
      return attr;
   }
   
}
