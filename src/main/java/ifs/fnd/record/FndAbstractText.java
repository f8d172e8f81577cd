/*
 * Defines the common base for text attributes, between the string types and FndQueryableAttribute.
 * Its single method copies a value from another text attribute, with a separate path for
 * enumerations.
 */
package ifs.fnd.record;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;

public abstract class FndAbstractText extends FndQueryableAttribute
{


   protected FndAbstractText( FndAttributeType type )
   {
      super( type );
   }

   protected FndAbstractText( FndAttributeType type, String name )
   {
      super( type, name );
   }

   protected FndAbstractText( FndAttributeType type, String name, String value )
   {
      super( type, name, value );
   }

   protected FndAbstractText( FndAttributeMeta meta )
   {
      super( meta );
   }

   protected FndAbstractText( FndAttributeMeta meta, String value )
   {
      super( meta, value );
   }
   
   /**
    * An FndEnumeration target re-parses the source's toString() text, then marks itself dirty and
    * clears its query flag. Any other target requires the exact same runtime class, otherwise a
    * SystemException is thrown, and then copies the internal value object directly without
    * parsing.
    */
   public void setValue( FndAbstractText field ) throws IfsException
   {
     
      if( this instanceof FndEnumeration )
      {
         FndEnumeration enumeration = (FndEnumeration)this;
         enumeration.parseString( field.toString() );
         setDirty();
         setQuery( false );
      }
      else
      {  
          
         if (field.getClass() != getClass())
             throw new SystemException( "ABSTEXTSETVAL: Attribute type mismatch in FndAbstractText.setValue()" );
         internalSetValue( field.internalGetValue() );
      }
   }

}
