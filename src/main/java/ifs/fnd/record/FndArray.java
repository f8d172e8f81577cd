/*
 * Provides a typed view of FndAbstractArray whose elements are FndAbstractRecord instances. Each
 * list-style method forwards to the matching internal method of the base class. newRecord creates
 * elements from the template record, or as plain FndRecord objects when there is none.
 */
package ifs.fnd.record;

import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.serialization.FndTokenReader;

public class FndArray extends FndAbstractArray
{

   public FndArray()
   {
      super();
   }

   public FndArray( String name )
   {
      super();
      // The meta is assigned after super(), so a named array always gets ARRAY-typed meta built
      // from that name.
      meta = new FndAttributeMeta( FndAttributeType.ARRAY, name );
   }

   public FndArray( FndAttributeMeta meta )
   {
      super( meta );
   }

   protected FndAttribute newAttribute( FndAttributeMeta meta )
   {
      return new FndArray( meta );
   }
  

   public boolean add( FndAbstractRecord o )
   {
      return internalAdd( o );
   }

   public void add( int index, FndAbstractRecord element )
   {
      internalAdd( index, element );
   }

   public void assign( FndArray from ) throws SystemException
   {
      // Forwards to the two-argument assign, always passing true.
      assign( from, true );
   }

 
   public boolean contains( FndAbstractRecord elem )
   {
      return internalContains( elem );
   }


   public FndAbstractRecord firstElement()
   {
      return internalFirstElement();
   }

    public FndAbstractRecord get( int index )
   {
      return internalGet( index );
   }


    public int indexOf( FndAbstractRecord elem )
   {
      return internalIndexOf( elem );
   }

    public FndAbstractRecord lastElement()
   {
      return internalLastElement();
   }


    public int lastIndexOf( FndAbstractRecord elem )
   {
      return internalLastIndexOf( elem );
   }


   public FndAbstractRecord remove( int index )
   {
      return internalRemove( index );
   }


    public FndAbstractRecord set( int index, FndAbstractRecord elem )
   {
      return internalSet( index, elem );
   }

   public FndAbstractRecord newRecord()
   {
      // With a template, the new element is a fresh instance of the template's class; with no
      // template, it is a generic FndRecord.
      if( this.getTemplateRecord() != null ) return this.getTemplateRecord().newInstance();
      else return new FndRecord();
   }

   public FndAbstractRecord newRecord( FndTokenReader stream ) throws ParseException
   {
      if( this.getTemplateRecord() != null )
      {
         FndAbstractRecord record = this.getTemplateRecord().newInstance();
         // The fresh template instance reads its contents from the stream. Without a template, the
         // FndRecord constructor consumes the stream instead.
         record.parse( stream );
         return record;
      }
      else return new FndRecord( stream );
   }
}
