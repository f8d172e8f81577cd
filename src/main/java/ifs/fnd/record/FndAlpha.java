/*
 * Defines the ALPHA string attribute, which holds a String value. It supplies typed getters and
 * setters, a null-aware ordering, and conversion to and from SQL values and result columns. It
 * also adds factories that build query conditions against literal strings. The static valueOf
 * method creates an unnamed attribute by parsing text.
 */
package ifs.fnd.record;

import ifs.fnd.base.ApplicationException;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;

public class FndAlpha extends FndAbstractString
{

   public FndAlpha()
   {
      super( FndAttributeType.ALPHA );
   }

   public FndAlpha( String name )
   {
      super( FndAttributeType.ALPHA, name );
   }

   public FndAlpha( String name, String value )
   {
      super( FndAttributeType.ALPHA, name, value );
   }

   public FndAlpha( FndAttributeMeta meta )
   {
      super( meta );
      // The type is set to ALPHA after the superclass constructor runs, so the attribute reports
      // ALPHA whatever type the given meta carries.
      setType( FndAttributeType.ALPHA );
   }
   
   public FndAlpha( FndAttributeMeta meta, String value )
   {
      super( meta, value );
      setType( FndAttributeType.ALPHA );
   }


   /**
    * Copies of this attribute share the given meta and stay FndAlpha, so the concrete type
    * survives duplication.
    */
   protected FndAttribute newAttribute( FndAttributeMeta meta )
   {
      return new FndAlpha( meta );
   }

   public String getValue()
   {
      return (String)internalGetValue();      // assuming it exists.
   }

   /**
    * Returns defaultValue if value is null, or the value
    * returned by getValue().
    * @param defaultValue  the default value to return if value is NULL.
    * @return  the value or defaultValue if value is NULL.
    */
   public String getValue( String defaultValue )
   {
      // A null value returns the supplied default without calling getValue. For example,
      // getValue("n/a") on a null attribute returns "n/a".
      return isNull() ? defaultValue : getValue();
   }

   public void setValue( String value ) throws ApplicationException
   {
      internalSetValue( value );
   }

   public void setValue( FndAlpha field ) throws ApplicationException
   {
      // This routes through setValue(String), so the copy follows the same path as a plain string
      // assignment.
      setValue( field.getValue() );
   }

   public void assign( FndAlpha from ) throws SystemException, ApplicationException
   {
      super.assign( from );
   }

   /**
    * Ordering is: the same object gives 0, and two null values give 0. A non-null value compares
    * by String.compareTo, so "abc" before "abd" gives a negative result. A non-null value compared
    * with a null value gives -1. Any other case returns 1.
    */
   public int compareTo( FndAttribute attr )
   {
      if( this == attr ) return 0;

      // special consideration for nulls..
      if( attr instanceof FndAlpha )
      {
         if( isNull() && attr.isNull() ) return 0;
         // Together with the fall-through below, a null value compared with a non-null one returns
         // 1, while the reverse returns -1. As a result, null values sort after every non-null
         // value.
         if( !isNull() && attr.isNull() ) return -1;
         // The other value is known to be non-null here because the previous check returned early,
         // so String.compareTo receives a real string.
         if( !isNull() ) return getValue().compareTo( ((FndAlpha)attr).getValue() );
      }
      // This is also reached when the argument is not an FndAlpha, so mixed types always compare
      // as 1.
      return 1;   // not same type, or this is null.
   }

   protected FndSqlValue toFndSqlValue()
   {
      // A null attribute becomes an FndSqlValue carrying only the name and the STRING SQL type,
      // explicitly marked null. A non-null attribute passes its string value along with two false
      // flags.
      if( isNull() )
      {
         FndSqlValue val = new FndSqlValue( getName(), getSqlType() );
         val.setNull();
         return val;
      }
      else return new FndSqlValue( getName(), getValue(), false, false );

   }

   protected void setSqlValue( FndSqlData data, int colNr ) throws IfsException
   {
      // Reads column colNr from the result data as a string and stores it through the normal
      // setter.
      setValue( data.getString( colNr ) );
   }

   protected FndSqlType getSqlType()
   {
      return FndSqlType.STRING;
   }

   public FndSimpleCondition createBetweenCondition( String value1, String value2 )
   {
      // The literal comparison factories delegate to inherited implementations.
      return super.createBetweenCondition( value1, value2 );
   }

   public FndSimpleCondition createEqualCondition( String value )
   {
     return super.createEqualCondition( value );
   }

   public FndSimpleCondition createGreaterThanCondition( String value )
   {
     return super.createGreaterThanCondition( value );
   }

   public FndSimpleCondition createGreaterThanOrEqualCondition( String value )
   {
     return super.createGreaterThanOrEqualCondition( value );
   }

   public FndSimpleCondition createLessThanCondition( String value )
   {
     return super.createLessThanCondition( value );
   }

   public FndSimpleCondition createLessThanOrEqualCondition( String value )
   {
     return super.createLessThanOrEqualCondition( value );
   }

   public FndSimpleCondition createNotEqualCondition( String value )
   {
     return super.createNotEqualCondition( value );
   }

   public FndSimpleCondition createLikeCondition( String value )
   {
      // The LIKE-family factories build the condition directly from this attribute, the operator
      // and the literal pattern.
      return new FndSimpleCondition( this, FndQueryOperator.LIKE, value );
   }

   public FndSimpleCondition createNotLikeCondition( String value )
   {
      return new FndSimpleCondition( this, FndQueryOperator.NOT_LIKE, value );
   }

   public FndSimpleCondition createLikeIgnoreCaseCondition( String value )
   {
      return  new FndSimpleCondition( this, FndQueryOperator.LIKE_IGNORE_CASE, value );
  }

   public FndSimpleCondition createNotLikeIgnoreCaseCondition( String value )
   {
      return  new FndSimpleCondition( this, FndQueryOperator.NOT_LIKE_IGNORE_CASE, value );
   }

   public FndSimpleCondition createEqualIgnoreCaseCondition( String value )
   {
      return  new FndSimpleCondition( this, FndQueryOperator.EQUAL_IGNORE_CASE, value );
   }

   public FndSimpleCondition createNotEqualIgnoreCaseCondition( String value )
   {
      return  new FndSimpleCondition( this, FndQueryOperator.NOT_EQUAL_IGNORE_CASE, value );
   }


   /**
    * The new attribute has no name; a value that cannot be parsed propagates as ParseException and
    * no attribute is returned.
    */
   public static FndAlpha valueOf( String value ) throws ParseException
   {
      FndAlpha attr = new FndAlpha();
      attr.parseString( value );
      return attr;
   }
}
