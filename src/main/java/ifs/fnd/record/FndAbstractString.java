/*
 * Defines the shared behaviour of string-valued record attributes on top of FndAbstractText. It
 * adds query-condition factories whose operand is another string attribute, not a literal value.
 * It adjusts XML parsing and XML formatting for an attribute whose meta name is OBJ_VERSION. It
 * also carries a length-prefix flag that callers can set but never clear.
 */
package ifs.fnd.record;

import ifs.fnd.base.ParseException;
import ifs.fnd.record.serialization.FndXmlSerializer;
import ifs.fnd.record.serialization.FndXmlString;

public abstract class FndAbstractString extends FndAbstractText
{

   /**
    * Determines whether the string should be written or parsed with a length qualifier.
    */
   private boolean lengthPrefixed = false;

   protected FndAbstractString( FndAttributeType type )
   {
      super( type );
   }

   protected FndAbstractString( FndAttributeType type, String name )
   {
      super( type, name );
   }

   protected FndAbstractString( FndAttributeType type, String name, String value )
   {
      super( type, name, value );
   }

   protected FndAbstractString( FndAttributeMeta meta )
   {
      super( meta );
   }

   protected FndAbstractString( FndAttributeMeta meta, String value )
   {
      super( meta, value );
   }
   
   /**
    * Each factory puts this attribute on the left of a FndSimpleCondition and the given attribute
    * on the right, so the query compares two columns. Only BETWEEN fills the fourth argument;
    * every other factory passes null there.
    */
   public FndSimpleCondition createBetweenCondition( FndAbstractString attr1, FndAbstractString attr2 )
   {
      return new FndSimpleCondition( this, FndQueryOperator.BETWEEN, attr1, attr2 );
   }

   public FndSimpleCondition createEqualCondition( FndAbstractString attr )
   {
      return new FndSimpleCondition( this, FndQueryOperator.EQUAL, attr, null );
   }

   public FndSimpleCondition createGreaterThanCondition( FndAbstractString attr )
   {
      return new FndSimpleCondition( this, FndQueryOperator.GREATER_THAN, attr, null );
   }

   public FndSimpleCondition createGreaterThanOrEqualCondition( FndAbstractString attr )
   {
      return new FndSimpleCondition( this, FndQueryOperator.GREATER_THAN_OR_EQUAL, attr, null );
   }

   public FndSimpleCondition createLessThanCondition( FndAbstractString attr )
   {
      return new FndSimpleCondition( this, FndQueryOperator.LESS_THAN, attr, null );
   }

   public FndSimpleCondition createLessThanOrEqualCondition( FndAbstractString attr )
   {
      return new FndSimpleCondition( this, FndQueryOperator.LESS_THAN_OR_EQUAL, attr, null );
   }

   public FndSimpleCondition createNotEqualCondition( FndAbstractString attr )
   {
      return new FndSimpleCondition( this, FndQueryOperator.NOT_EQUAL, attr, null );
   }

   public FndSimpleCondition createLikeCondition( FndAbstractString attr )
   {
      return new FndSimpleCondition( this, FndQueryOperator.LIKE, attr, null );
   }

   public FndSimpleCondition createNotLikeCondition( FndAbstractString attr )
   {
      return new FndSimpleCondition( this, FndQueryOperator.NOT_LIKE, attr, null );
   }

   public FndSimpleCondition createLikeIgnoreCaseCondition( FndAbstractString attr )
   {
      return new FndSimpleCondition( this, FndQueryOperator.LIKE_IGNORE_CASE, attr, null );
   }

   public FndSimpleCondition createNotLikeIgnoreCaseCondition( FndAbstractString attr )
   {
      return new FndSimpleCondition( this, FndQueryOperator.NOT_LIKE_IGNORE_CASE, attr, null );
   }
   
   public FndSimpleCondition createEqualIgnoreCaseCondition( FndAbstractString attr )
  {
     return new FndSimpleCondition( this, FndQueryOperator.EQUAL_IGNORE_CASE, attr, null );
  }


   /**
    * The meta name decides the path. For OBJ_VERSION the incoming text first goes through
    * FndXmlString.decode and is then parsed; every other attribute parses the raw text. Both paths
    * end in parseString, so parse errors surface as ParseException in either case.
    */
   @Override
   public void parseXmlString( String s ) throws ParseException
   {
      // special handling for obj version which are to be converted manually from duplicated to unique
      // format.  
      if( "OBJ_VERSION".equals( meta.getName() ) )
         parseString( FndXmlString.decode( s ) );
      else
         parseString( s );
   }
   
   @Override
   protected void formatValueToXml( FndXmlSerializer s ) throws ParseException
   {
      // obj version values are exempt from the invalid XML character check
      String val = toString();
      // The result is used as an index into val when it is zero or more, and a negative result
      // lets formatting go ahead. For example, a control character U+0001 at that index yields the
      // code "1" in the message.
      int pos = FndXmlString.validateXmlText(val);
      // OBJ_VERSION values skip the error even when an invalid character is found, so they reach
      // the superclass formatter unchanged. The message names the attribute by its full meta name
      // when meta exists, and otherwise by getName().
      if (pos >= 0 && !"OBJ_VERSION".equals(meta.getName()))
         throw new ParseException("ILLEGALXMLCHAR:Attribute &1 cannot be converted to XML because its value contains an invalid XML character (Unicode: 0x&2).",
               (getMeta() == null) ? getName() : getMeta().getFullName(), Integer.toHexString(val.charAt(pos)).toUpperCase());
      // This is reached only when no invalid character was found or the attribute is OBJ_VERSION,
      // so the superclass never receives a rejected value.
      super.formatValueToXml( s );
   }

   public boolean isLengthPrefixed()
   {
      return lengthPrefixed;
   }

   /**
    * The flag can only be turned on. No method resets it, so an attribute stays length-prefixed
    * for the rest of its life.
    */
   public void setLengthPrefixed()
   {
      this.lengthPrefixed = true;
   }
   

}
