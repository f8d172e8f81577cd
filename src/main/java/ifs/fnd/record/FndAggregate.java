package ifs.fnd.record;

import ifs.fnd.base.SystemException;

public class FndAggregate extends FndAbstractAggregate
{

   public FndAggregate()
   {
      super();
   }


   public FndAggregate( String name )
   {
      super( name );
   }

   public FndAggregate( FndAttributeMeta meta )
   {
      super( meta );
   }

   protected FndAttribute newAttribute( FndAttributeMeta meta )
   {
      return new FndAggregate( meta );
   }

   /**
    * Returns a reference to the record handled by this aggregate.
    * <b>Note: </b> this just returns a reference
    * to the internal one. Any changes done on this record object
    * will affect this instance. To detach this record use assign().
    * @return  the internal record.
    * @see #assign(FndAggregate)
    */
   public FndAbstractRecord getRecord()
   {
      return internalGetRecord();
   }

   /**
    * Sets the value for this instance.
    * @param rec  the record to set.
    */
   public void setRecord( FndAbstractRecord rec )
   {
      internalSetRecord( rec );
   }

   /**
    * Assigns a copy of the record in from to this instance.
    * @param from  the aggregate to copy the value from.
    * @throws SystemException if the record could not be cloned.
    */
   public final void assign( FndAggregate from ) throws SystemException
   {
      try
      {
         // A missing or null source leaves this aggregate unchanged rather than clearing it.
         if( from.exist() && !from.isNull() )
         {
            // Cloning detaches the copy, so later edits to the source record do not show here.
            internalSetRecord( (FndAbstractRecord)from.getRecord().clone() );
         }
      }
      catch( CloneNotSupportedException e )
      {
         throw new SystemException( e, "AGGASSIGNCLONE:Could not assign &1 to &2.", from.getName(), this.getName() );
      }
   }

   protected FndAbstractRecord getTemplateRecord()
   {
      FndAbstractRecord r = (FndAbstractRecord)internalGetValue();
      // Gives a fresh instance of the current record's class, or a plain FndRecord when no record
      // is held.
      if( r != null ) return r.newInstance();
      else return new FndRecord();
   }

}
