/*
 * Typed array of GenericAspect records. get casts the stored element, newRecord makes an empty
 * aspect, and the stream overload makes one and fills it by parsing from the token reader.
 * newAttribute makes another array of this class with the given meta.
 */
package ifs.fnd.record;

import ifs.fnd.base.ParseException;
import ifs.fnd.record.serialization.FndTokenReader;

class GenericAspectArray extends FndAbstractArray
{
    //======================================================================
    // Constructors
    //======================================================================

    public GenericAspectArray()
    {
    }
    
    public GenericAspectArray(FndAttributeMeta meta)
    {
        super(meta);
    }
    
    //======================================================================
    // Overridden methods
    //======================================================================
    public GenericAspect get(int index)
    {
        return (GenericAspect)internalGet(index);
    }
    
    protected FndAttribute newAttribute(FndAttributeMeta meta)
    {
        return new GenericAspectArray(meta);
    }
    

    public FndAbstractRecord newRecord()
    {
        return new GenericAspect();
    }

    protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
    {
        GenericAspect record = new GenericAspect();
        // Parsing happens before the return, so a ParseException reaches the caller and no
        // half-filled record is returned.
        record.parse(stream);
        return record;
    }

}
