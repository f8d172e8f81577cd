package ifs.fnd.record;

import ifs.fnd.base.ApplicationException;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.serialization.FndAutoString;

/**
 * Used internally by the framework to hold information on how a parent record is being accessed.
 *
 * This is NOT part of the public API.
 */
public final class FndGenericReference extends FndText
{
	FndGenericReference(FndAttributeMeta meta)
	{
		super( meta );
	}

	protected FndAttribute newAttribute(FndAttributeMeta meta)
	{
		return new FndGenericReference(meta);
	}

	/**
	 * @return A string containing the primary key of the parent record, '^' delimited. The last value is the entity name of the parent record.
	 */
	public String getValue()
	{
		// Computed on every call from the parent record's current primary key, so a parent record
		// is required.
		FndAbstractRecord rec = getParentRecord();
		FndCompoundReference primaryKey = rec.getPrimaryKey();
		FndAutoString buf = new FndAutoString();
		FndAttribute.Iterator attrs = primaryKey.iterator();
		while( attrs.hasNext() )
		{
			FndAttribute attr = attrs.next();
			buf.append( attr.toString() );
			buf.append( '^' );
		}
		// For example, key values 10 and A with entity Order give "10^A^Order".
		buf.append( rec.getEntity() );

		return buf.toString();
	}

	public boolean isNull()
	{
		FndAbstractRecord rec = getParentRecord();
		FndCompoundReference primaryKey = rec.getPrimaryKey();
		// Null when the parent's primary key is null; no value is stored here.
		return primaryKey.isNull();
	}

	public void setValue(String value) throws ApplicationException
	{
		// The value is derived, so setting always throws. assign and setSqlValue call this and
		// throw as well.
		throw new ApplicationException( "The value of a FndGenericReference cannot be modified." );
	}

	public void assign(FndGenericReference from) throws SystemException, ApplicationException
	{
		setValue( "" );
	}

	protected void setSqlValue(FndSqlData data, int colNr) throws IfsException
	{
		setValue("");
	}

	public String toString()
	{
		return getValue();
	}
}
