/*
 * Static facade that forwards record operations to one shared FndInternals instance kept in a
 * static field: adding and removing attributes or child records, reading attribute values and
 * indexes, XML formatting, record identity and the importing flag. Each method passes its
 * arguments straight through and returns whatever the delegate returns, so the class adds no logic
 * or state of its own. The static initializer runs Util.initClass on FndInternals before any
 * method here can run. setFndInternals replaces the delegate for every caller at once.
 */
package ifs.fnd.internal;

import ifs.fnd.base.ParseException;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndInternals;
import ifs.fnd.record.serialization.FndAttributeXmlFormatter;
import ifs.fnd.record.serialization.FndXmlSerializer;
import ifs.fnd.service.Util;

import java.util.List;

public final class FndRecordInternals
{
    static
    {
        Util.initClass(FndInternals.class);
    }
    
    /**
     * Shared by all callers; each forwarding method dereferences it, so it must hold an instance
     * before any of them is called.
     */
    private static FndInternals internals;
    
    public static void setFndInternals(FndInternals internals)
    {
        FndRecordInternals.internals = internals;
    }

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private FndRecordInternals()
    {
    }

    public static boolean add(FndAbstractRecord aRecord, FndAttribute attr)
    {
        return internals.add(aRecord, attr);
    }

    public static Object getAttributeValue(FndAbstractRecord aRecord, String name)
    {
        return internals.getAttributeValue(aRecord, name);
    }

    public static int getAttributeIndex(FndAbstractRecord aRecord, String attrName)
    {
        return internals.getAttributeIndex(aRecord, attrName);
    }

    public static boolean addRecord(FndAbstractRecord aRecord, FndAbstractRecord record)
    {
        return internals.addRecord(aRecord, record);
    }

    public static void remove(FndAbstractRecord aRecord, FndAttribute attr)
    {
        internals.remove(aRecord, attr);
    }

    /**
     * The wildcard type lets the delegate return a list declared for any supertype of
     * FndAbstractRecord.
     */
    public static List<? super FndAbstractRecord> getRecords(FndAbstractRecord aRecord)
    {
        return internals.getRecords(aRecord);
    }
    
    public static void formatToXml(FndAbstractRecord aRecord,FndXmlSerializer s, FndAttribute rootAttr, FndAttributeXmlFormatter customFormatter) throws ParseException
    {
        internals.formatToXml(aRecord, s, rootAttr, customFormatter);
    }
    
    public static String getIdentity(FndAbstractRecord aRecord)
    {
        return internals.getIdentity(aRecord);
    }

    public static void setIdentity(FndAbstractRecord aRecord, String identity)
    {
        internals.setIdentity(aRecord, identity);
    }   

    public static void setImporting(FndAbstractRecord aRecord, boolean value)
    {
        internals.setImporting(aRecord, value);
    }

}
