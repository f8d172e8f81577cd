/*
 * Typed array of GenericAspectConfig records. get casts the stored element, newRecord makes an
 * empty config, and the stream overload makes one and fills it by parsing from the token reader.
 * newAttribute makes another array of this class with the given meta.
 */
package ifs.fnd.record;

import ifs.fnd.base.ParseException;
import ifs.fnd.record.serialization.FndTokenReader;

class GenericAspectConfigArray extends FndAbstractArray
{
    //======================================================================
    // Constructors
    //======================================================================

    public GenericAspectConfigArray()
    {
    }
    
    public GenericAspectConfigArray(FndAttributeMeta meta)
    {
        super(meta);
    }
    
    //======================================================================
    // Overridden methods
    //======================================================================
    public GenericAspectConfig get(int index)
    {
        return (GenericAspectConfig)internalGet(index);
    }
    
    protected FndAttribute newAttribute(FndAttributeMeta meta)
    {
        return new GenericAspectConfigArray(meta);
    }
    

    public FndAbstractRecord newRecord()
    {
        return new GenericAspectConfig();
    }

    protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
    {
        GenericAspectConfig record = new GenericAspectConfig();
        // The record is parsed before it is returned, so the caller gets it filled or a
        // ParseException.
        record.parse(stream);
        return record;
    }

}
