package ifs.fnd.internal;

import ifs.fnd.base.EncryptionException;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.ParseException;
import ifs.fnd.record.FndAbstractAggregate;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeType;
import ifs.fnd.record.FndCompoundReference;
import ifs.fnd.record.FndInternals;
import ifs.fnd.record.FndSqlData;
import ifs.fnd.record.FndSqlType;
import ifs.fnd.record.FndSqlValue;
import ifs.fnd.record.serialization.FndTokenReader;
import ifs.fnd.record.serialization.FndTokenWriter;
import ifs.fnd.service.Util;

import java.util.List;

/**
 * Attribute internals.
 */
public final class FndAttributeInternals
{
    /**
     * Runs when this class is first initialized, so Util.initClass has been called for
     * FndInternals before any method here can read the internals field.
     */
    static
    {
        Util.initClass(FndInternals.class);
    }
    
    /**
     * Every method below passes its arguments straight to this instance, so checks and null
     * handling are those of FndInternals. The field is assigned only in setFndInternals, and each
     * method throws NullPointerException until then.
     */
    private static FndInternals internals;
    
    /**
     * One static value is shared by all callers. A later call replaces it for everyone, and
     * passing null makes every method fail.
     */
    public static void setFndInternals(FndInternals internals)
    {
        FndAttributeInternals.internals = internals;
    }

    /**
     * Not instantiable; the class only holds static delegates.
     */
    private FndAttributeInternals()
    {
    }

    /**
     *  Calls the internalSetRecord method for FndAbstractAggregate.
     *  @param  aggregate  FndAbstractAggregate to call the method for.
     *  @param  rec        Record that will be set.
     */
    public static void internalSetRecord(FndAbstractAggregate aggregate, FndAbstractRecord rec)
    {
        internals.internalSetRecord(aggregate, rec);
    }

    /**
     *  Calls the internalGetRecord method for FndAbstractAggregate.
     *  @return            Record that belongs to the aggregate
     */
    public static FndAbstractRecord internalGetRecord(FndAbstractAggregate aggregate)
    {
        return internals.internalGetRecord(aggregate);
    }

    /**
     *  Calls the internalAdd method for FndAbstractArray.
     *  @param  arr         FndAbstractArray to add the record to.
     *  @param  rec         Record that will be added.
     *  @return             true if the record was added.
     */
    public static boolean internalAdd(FndAbstractArray arr, FndAbstractRecord rec)
    {
        return internals.internalAdd(arr, rec);
    }

    /**
     *  Calls the internalAdd method for FndAbstractArray.
     *  @param  arr         FndAbstractArray to add the record to.
     *  @param  rec         Record that will be added.
     *  @param  setDirty    If true, sets the array dirty.
     *  @return             true if the record was added.
     */
    public static boolean internalAdd(FndAbstractArray arr, FndAbstractRecord rec, boolean setDirty)
    {
        return internals.internalAdd(arr, rec, setDirty);
    }

    /**
     *  Calls the internalGet method for FndAbstractArray.
     *  @param  arr         FndAbstractArray to get the record from.
     *  @param  i           Index on the record that should be returned.
     *  @return             The requested record.
     */
    public static FndAbstractRecord internalGet(FndAbstractArray arr, int i)
    {
        return internals.internalGet(arr, i);
    }

    /**
     *  Calls the internalRemove method for FndAbstractArray.
     *  @param  arr    FndAbstractArray to remove the record from.
     *  @param  i      Index on the record that should be removed.
     *  @return        The removed record.
     */
    public static FndAbstractRecord internalRemove(FndAbstractArray arr, int i)
    {
        return internals.internalRemove(arr, i);
    }

    /**
     *  Calls the getInternalRecords method for FndAbstractArray
     *  @param  arr                       FndAbstractArray to get records from.
     *  @return List of internal records.
     */
    public static List<FndAbstractRecord> getInternalRecords(FndAbstractArray arr)
    {
        return internals.getInternalRecords(arr);
    }

    /**
     *  Calls the load method for FndAbstractArray
     *  @param  arr                       FndAbstractArray to load the records to.
     *  @param  records                   List of records to load.
     */
    public static void load(FndAbstractArray arr, List<FndAbstractRecord> records)
    {
        internals.load(arr, records);
    }

    /**
     * Sets the given attribute.
     * @param  attr Attribute to set.
     */
    public static void internalSet(FndAttribute attr)
    {
        internals.internalSet(attr);
    }

    /**
     * Sets the value in the given attribute.
     * @param  attr  Attribute to set the value in.
     * @param  value The new value to set.
     */
    public static void internalSetValue(FndAttribute attr, Object value)
    {
        internals.internalSetValue(attr, value);
    }

    /**
     * Gets the value stored in the given attribute.
     * @param  attr Attribute to get the value from.
     * @return      The value in the attribute.
     */
    public static Object internalGetValue(FndAttribute attr)
    {
        return internals.internalGetValue(attr);
    }
    
    /**
     * Sets the count of a FndAbstractArray.
     * @param  array Array to set count on
     * @param  count The count to set
     */
    public static void setCount(FndAttribute array, int count)
    {
         // The array is typed as FndAttribute, so nothing here checks that an FndAbstractArray is
         // passed.
         internals.setCount(array, count);
    }

    /**
     * Sets the value of a compound attribute from another by walking
     * the compound reference.
     * @throws IfsException If the assignment fails.
     * @see    FndCompoundReference
     */
    public static void internalAssign(FndCompoundReference ref1, FndCompoundReference ref2) throws IfsException
    {
        internals.internalAssign(ref1, ref2);
    }

   /**
     * Converts this attribute to an FndSqlValue for JDBC usage.
     */
    public static FndSqlValue toFndSqlValue(FndAttribute attr)
    {
        return internals.toFndSqlValue(attr);
    }

   /**
     * Reads the value for this attribute from the given FndSqlData
     * and stores it in this attribute.
     */
    public static void setSqlValue(FndAttribute attr, FndSqlData data, int colNr) throws IfsException
    {
        internals.setSqlValue(attr, data, colNr);
    }

    /**
     * Gets the SQL type for this attribute
     */
    public static FndSqlType getSqlType(FndAttribute attr)
    {
        return internals.getSqlType(attr);
    }

    /**
     * Creates a new default attribute.
     */
    public static FndAttribute newAttribute(String name)
    {
        return internals.newAttribute(name);
    }

    public static FndAttribute newAttribute(String type, String name)
    {
        return internals.newAttribute(type, name);
    }

    public static FndAttribute newAttribute(FndAttributeType type, String name, Object value)
    {
        return internals.newAttribute(type, name, value);
    }

    /**
     * Formats this attribute to the given FndTokenWriter instance.
     */
    public static void format(FndAttribute attr, FndTokenWriter stream) throws ParseException
    {
        internals.format(attr, stream);
    }

    /**
     * Reads and sets the value of this attribute from the given FndTokenReader
     * instance.
     */
    public static void parse(FndAttribute attr, FndTokenReader stream) throws ParseException
    {
        internals.parse(attr, stream);
    }

    public static String toDatabaseString(FndAttribute attr)
    {
        return internals.toDatabaseString(attr);
    }

    public static void parseDatabaseString(FndAttribute attr, String dbValue) throws ParseException
    {
        internals.parseDatabaseString(attr, dbValue);
    }

    /**
     *  Set attribute as not installed.
     */
    public static void setNotInstalled(FndAttribute attr)
    {
        internals.setNotInstalled(attr);
    }
    
    /**
     * Gets the template record of the given aggregate.
     */
    public static FndAbstractRecord getTemplateRecord(FndAbstractAggregate aggr)
    {
        return internals.getTemplateRecord(aggr);
    }
    
    /**
     * Encrypts given string.
     */
    public static String encryptString(String str) throws EncryptionException
    {
        // A failure reaches the caller as the declared EncryptionException; nothing here catches
        // or wraps it.
        return internals.encryptString(str);
    }

}
