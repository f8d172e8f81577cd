/*
 * View for one aspect, with meta ASPECTS/ASPECT, holding a CLASS_NAME text field and a PACKAGES
 * compound of GenericAspectPackage records. The static metas are built once for the class and
 * shared by all instances, while each instance makes its own field objects and registers them in
 * the constructor. Records of this type are the elements of GenericAspectConfig's aspects array.
 */
package ifs.fnd.record;

class GenericAspect extends FndView
{
    //======================================================================
    // Static metadata
    //======================================================================
    public static final FndRecordMeta viewMeta = new FndRecordMeta("ASPECTS", "ASPECT");

    static class Meta
    {
        public static final FndAttributeMeta className = new FndAttributeMeta(viewMeta, "CLASS_NAME", "", 0, 200);
        /**
         * The compound's element type is tied to GenericAspectPackage.viewMeta.
         */
        public static final FndCompoundAttributeMeta packages = new FndCompoundAttributeMeta(viewMeta, "PACKAGES", GenericAspectPackage.viewMeta);
    }

    //======================================================================
    // Fields
    //======================================================================

    public final FndAlpha className = new FndAlpha(GenericAspect.Meta.className);
    /**
     * _Packages is an inner class, so each array instance belongs to one GenericAspect.
     */
    public final GenericAspect._Packages packages = new GenericAspect._Packages();

    //======================================================================
    // Array class for compound 'packages' 
    //======================================================================
    public final class _Packages extends GenereicAspectPackageArray
    {
        private _Packages()
        {
            super(GenericAspect.Meta.packages);
        }

        /**
         * Ignores the passed meta and always builds a new _Packages on the PACKAGES meta.
         */
        protected FndAttribute newAttribute(FndAttributeMeta meta)
        {
            return new _Packages();
        }
    }    

    //======================================================================
    // Constructors
    //======================================================================
    
    public GenericAspect()
    {
        this(GenericAspect.viewMeta);            
    }

    protected GenericAspect(FndRecordMeta meta)
    {
        super(meta);

        // Fields are added to the record in this order, className first and packages second.
        add(className);
        add(packages);
    }

    //======================================================================
    // Overridden methods
    //======================================================================
  
    public FndAbstractRecord newInstance()
    {
        // Always returns a plain GenericAspect, even when called on an instance built with another
        // meta.
        return new GenericAspect();
    }

    public FndAbstractArray newArrayInstance()
    {
        return new GenericAspectArray();
    }
    
    public GenericAspectPackage packages(int index)
    {
        // Reads the package record at index through the typed array.
        return packages.get(index);
    }

}
