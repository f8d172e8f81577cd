/*
 * Typed array of GenericAspectPackage records. get casts the stored element to that type,
 * newRecord makes an empty element, and the stream overload makes one and fills it by parsing from
 * the token reader. newAttribute makes another array of this class with the given meta.
 */
package ifs.fnd.record;

import ifs.fnd.base.ParseException;
import ifs.fnd.record.serialization.FndTokenReader;

class GenereicAspectPackageArray extends FndAbstractArray
{
    //======================================================================
    // Constructors
    //======================================================================

    public GenereicAspectPackageArray()
    {
    }
    
    public GenereicAspectPackageArray(FndAttributeMeta meta)
    {
        super(meta);
    }
    
    //======================================================================
    // Overridden methods
    //======================================================================
    public GenericAspectPackage get(int index)
    {
        return (GenericAspectPackage)internalGet(index);
    }
    
    protected FndAttribute newAttribute(FndAttributeMeta meta)
    {
        return new GenereicAspectPackageArray(meta);
    }
    

    public FndAbstractRecord newRecord()
    {
        return new GenericAspectPackage();
    }

    protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
    {
        GenericAspectPackage record = new GenericAspectPackage();
        // The record is parsed before it is returned, so the caller gets it filled; a parse
        // failure reaches the caller as a ParseException.
        record.parse(stream);
        return record;
    }

}
