/*
 * Leaf view of the aspect tree, with meta ASPECTS/ASPECT_PACKAGE, holding only a PACKAGE_NAME text
 * field. GenericAspect's packages array holds records of this type, and newArrayInstance returns
 * that same array class, GenereicAspectPackageArray. The static meta is shared by all instances;
 * each instance makes its own field and registers it in the constructor.
 */
package ifs.fnd.record;

class GenericAspectPackage extends FndView
{
    //======================================================================
    // Static metadata
    //======================================================================
    public static final FndRecordMeta viewMeta = new FndRecordMeta("ASPECTS", "ASPECT_PACKAGE");

    static class Meta
    {
        public static final FndAttributeMeta packageName = new FndAttributeMeta(viewMeta, "PACKAGE_NAME", "", 0, 100);
    }

    //======================================================================
    // Fields
    //======================================================================

    public final FndAlpha packageName = new FndAlpha(GenericAspectPackage.Meta.packageName);

    //======================================================================
    // Constructors
    //======================================================================
    
    public GenericAspectPackage()
    {
        // The public constructor always uses the shared ASPECT_PACKAGE meta; the protected one
        // accepts another.
        this(GenericAspectPackage.viewMeta);            
    }

    protected GenericAspectPackage(FndRecordMeta meta)
    {
        super(meta);

        // The field must be added for the record to hold it.
        add(packageName);
    }

    //======================================================================
    // Overridden methods
    //======================================================================
  
    public FndAbstractRecord newInstance()
    {
        // Always returns a plain GenericAspectPackage, whatever meta this instance was built with.
        return new GenericAspectPackage();
    }

    public FndAbstractArray newArrayInstance()
    {
        return new GenereicAspectPackageArray();
    }
    

}
