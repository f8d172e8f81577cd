/*
 * Top-level aspect configuration view, with meta ASPECTS/ASPECT_CONFIG, holding one compound
 * field, ASPECTS, whose elements are GenericAspect records. The data forms a tree of three levels:
 * config, then aspects, each with a class name, then packages, each with a package name. The
 * aspects field is an inner array class tied to the shared static meta and registered in the
 * constructor.
 */
package ifs.fnd.record;

class GenericAspectConfig extends FndView
{
    //======================================================================
    // Static metadata
    //======================================================================
    public static final FndRecordMeta viewMeta = new FndRecordMeta("ASPECTS", "ASPECT_CONFIG");

    static class Meta
    {
        /**
         * The element type of this compound is GenericAspect.viewMeta, which links this level to
         * the one below.
         */
        public static final FndCompoundAttributeMeta aspects = new FndCompoundAttributeMeta(viewMeta, "ASPECTS", GenericAspect.viewMeta);
    }

    //======================================================================
    // Fields
    //======================================================================

    public final GenericAspectConfig._Aspects aspects = new GenericAspectConfig._Aspects();

    //======================================================================
    // Array class for compound 'aspects' 
    //======================================================================
    public final class _Aspects extends GenericAspectArray
    {
        private _Aspects()
        {
            // Binds the array to the shared ASPECTS meta.
            super(GenericAspectConfig.Meta.aspects);
        }

        protected FndAttribute newAttribute(FndAttributeMeta meta)
        {
            // Ignores the passed meta and always builds a new _Aspects on the ASPECTS meta.
            return new _Aspects();
        }
    }    

    //======================================================================
    // Constructors
    //======================================================================
    
    public GenericAspectConfig()
    {
        this(GenericAspectConfig.viewMeta);            
    }

    protected GenericAspectConfig(FndRecordMeta meta)
    {
        super(meta);

        // The single field must be added here for the record to hold it.
        add(aspects);
    }

    //======================================================================
    // Overridden methods
    //======================================================================
  
    public FndAbstractRecord newInstance()
    {
        return new GenericAspectConfig();
    }

    public FndAbstractArray newArrayInstance()
    {
        // A list of configs uses the untyped-named GenericAspectConfigArray.
        return new GenericAspectConfigArray();
    }
    
    public GenericAspect aspects(int index)
    {
        // Reads the aspect at index through the typed array.
        return aspects.get(index);
    }

}
