package ifs.fnd.record.serialization;

import ifs.fnd.base.ParseException;

/**
 * The purpose of any class implementing this interface is to serialize a record
 * or an attribute and to deserialize to a record or an attribute. For more details, 
 * see the concrete implementations.
 */
public interface FndRecordSerialization {
    
    /**
     * @exception ifs.fnd.base.ParseException
     */
    void parseBuffer(FndTokenReader reader) throws ParseException;
    
    /**
     * @exception ifs.fnd.base.ParseException
     */
    void formatBuffer(FndTokenWriter writer) throws ParseException;
    
    /**
     * @exception ifs.fnd.base.ParseException
     */
    void parse(FndTokenReader reader) throws ParseException;
    
    /**
     * @exception ifs.fnd.base.ParseException
     */
    void format(FndTokenWriter writer) throws ParseException;
    
    /**
     * @exception ifs.fnd.base.ParseException
     */
    void parseItem(FndTokenReader reader) throws ParseException;
    
    /**
     * @exception ifs.fnd.base.ParseException
     */
    void formatItem(FndTokenWriter writer) throws ParseException;
}
