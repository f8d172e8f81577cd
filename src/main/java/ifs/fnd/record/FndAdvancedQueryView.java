package ifs.fnd.record;

/**
 * Baseclass for generated advanced query views.
 */
public abstract class FndAdvancedQueryView extends FndBaseEntityView
{
   /**
    * Creates a new instance of this class. 
    * @param meta  the meta data
    */
   protected FndAdvancedQueryView( FndRecordMeta meta )
   {
      // All state comes from the base entity view built with this meta data.
      super( meta );
   }
}
