/*
 * Gives code outside this package a route to package-level and protected members of records,
 * aggregates, arrays and attributes. When the class is loaded, its static block creates the only
 * instance, since the constructor is private, and hands it to FndRecordInternals and
 * FndAttributeInternals. Those classes can then reach these members only through the registered
 * object. Each method passes its call straight to the matching member of its first argument, or to
 * a constructor or static helper, and adds no logic of its own. The one exception is format, which
 * fixes its extra arguments.
 */
package ifs.fnd.record;

import ifs.fnd.base.EncryptionException;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.ParseException;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.internal.FndRecordInternals;
import ifs.fnd.record.serialization.FndAttributeXmlFormatter;
import ifs.fnd.record.serialization.FndTokenReader;
import ifs.fnd.record.serialization.FndTokenWriter;
import ifs.fnd.record.serialization.FndXmlSerializer;

import java.util.List;

public final class FndInternals
{
	//
	// common
	//

	static
	{
		// Registration happens during class initialization, so both holders get this object only
		// once FndInternals has been loaded.
		FndInternals internals = new FndInternals();
		FndRecordInternals.setFndInternals(internals);
		FndAttributeInternals.setFndInternals(internals);
	}

	/**
	 * A private constructor makes the static block the only place where an instance is created.
	 */
	private FndInternals()
	{
	}

	//
	// FndAbstractRecord
	//

	public boolean add(FndAbstractRecord rec, FndAttribute attr)
	{
		return rec.add(attr);
	}

	public Object getAttributeValue(FndAbstractRecord rec, String name)
	{
		return rec.getAttributeValue(name);
	}

	public int getAttributeIndex(FndAbstractRecord rec, String name)
	{
		return rec.getAttributeIndex(name);
	}

	public boolean addRecord(FndAbstractRecord rec, FndAbstractRecord record)
	{
		return rec.addRecord(record);
	}

	public void remove(FndAbstractRecord rec, FndAttribute attr)
	{
		rec.removeAttribute(attr);
	}

	/**
	 * The wildcard type is passed on as the record returns it, so callers can read elements only
	 * as Object.
	 */
	public List<? super FndAbstractRecord> getRecords(FndAbstractRecord rec)
	{
		return rec.getRecords();
	}

	public void formatToXml(FndAbstractRecord rec, FndXmlSerializer s, FndAttribute customAttr, FndAttributeXmlFormatter customFormatter)
			throws ParseException
	{
		rec.formatToXml(s, customAttr, customFormatter);
	}

	//
	// FndAbstractAggregate
	//

	public void internalSetRecord(FndAbstractAggregate agg, FndAbstractRecord rec)
	{
		agg.internalSetRecord(rec);
	}

	public FndAbstractRecord internalGetRecord(FndAbstractAggregate agg)
	{
		return agg.internalGetRecord();
	}

	//
	// FndAbstractArray
	//

	public boolean internalAdd(FndAbstractArray arr, FndAbstractRecord rec)
	{
		return arr.internalAdd(rec);
	}

	/**
	 * This passes on the caller's setDirty flag, while the overload above leaves the flag to the
	 * array's own internalAdd.
	 */
	public boolean internalAdd(FndAbstractArray arr, FndAbstractRecord rec, boolean setDirty)
	{
		return arr.internalAdd(rec, setDirty);
	}

	public FndAbstractRecord internalGet(FndAbstractArray arr, int i)
	{
		return arr.internalGet(i);
	}

	public FndAbstractRecord internalRemove(FndAbstractArray arr, int i)
	{
		return arr.internalRemove(i);
	}

	public List<FndAbstractRecord> getInternalRecords(FndAbstractArray arr)
	{
		return arr.getInternalRecords();
	}

	public void load(FndAbstractArray arr, List<FndAbstractRecord> records)
	{
		arr.load(records);
	}

	//
	// FndAttribute
	//

	public void internalSetValue(FndAttribute attr, Object value)
	{
		attr.internalSetValue(value);
	}

	public Object internalGetValue(FndAttribute attr)
	{
		return attr.internalGetValue();
	}

	public void setCount(FndAttribute attr, int count)
	{
		attr.setCount(count);
	}

	public void internalAssign(FndCompoundReference ref1, FndCompoundReference ref2) throws IfsException
	{
		// ref1 is the target and ref2 the source of the protectedAssign copy.
		ref1.protectedAssign(ref2);
	}

	public FndSqlValue toFndSqlValue(FndAttribute attr)
	{
		return attr.toFndSqlValue();
	}

	public void internalSet(FndAttribute attr)
	{
		attr.set();
	}

	public void setSqlValue(FndAttribute attr, FndSqlData data, int colNr) throws IfsException
	{
		attr.setSqlValue(data, colNr);
	}

	public FndSqlType getSqlType(FndAttribute attr)
	{
		return attr.getSqlType();
	}

	public FndAttribute newAttribute(String name)
	{
		// These factories expose the FndAttribute constructors, which this class can call because
		// it lives in the same package.
		return new FndAttribute(name);
	}

	public FndAttribute newAttribute(String type, String name)
	{
		return new FndAttribute(type, name);
	}

	public FndAttribute newAttribute(FndAttributeType type, String name, Object value)
	{
		return new FndAttribute(type, name, value);
	}

	public void format(FndAttribute attr, FndTokenWriter stream) throws ParseException
	{
		// Always formats with IGNORE_CHANGED_VALUE and false, so callers cannot choose those
		// options.
		attr.format(stream, FndAbstractRecord.IGNORE_CHANGED_VALUE, false);
	}

	public void parse(FndAttribute attr, FndTokenReader stream) throws ParseException
	{
		attr.parse(stream);
	}

	public String getIdentity(FndAbstractRecord rec)
	{
		return rec.getIdentity();
	}

	public void setIdentity(FndAbstractRecord rec, String identity)
	{
		rec.setIdentity(identity);
	}

	public String toDatabaseString(FndAttribute attr)
	{
		return attr.toDatabaseString();
	}

	public void parseDatabaseString(FndAttribute attr, String dbValue) throws ParseException
	{
		attr.parseDatabaseString(dbValue);
	}

	public void setNotInstalled(FndAttribute attr)
	{
		attr.setNotInstalled();
	}

	public FndAbstractRecord getTemplateRecord(FndAbstractAggregate agg)
	{
		return agg.getTemplateRecord();
	}

	public String encryptString(String value) throws EncryptionException
	{
		// This is a static call to FndEncrypter and involves no record or attribute.
		return FndEncrypter.encrypt(value);
	}

	public void setImporting(FndAbstractRecord rec, boolean flag)
	{
		// Turns importing mode on or off for the given record.
		rec.setImporting(flag);
	}	
}
