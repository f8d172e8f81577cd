package ifs.fnd.record.serialization;

import ifs.fnd.base.ParseException;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.internal.FndRecordInternals;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;

/**
 * This class is responsible for formatting {@link FndAbstractRecord}s and {@link FndAbstractArray}s of records to XML.
 */

public class FndXmlRecordFormatter
{
	private FndXmlWriter writer;
	private String defaultNamespace;
	private int flags;
	private boolean addDefaultNamespaces = true;
	private FndRecordFormat.Direction direction;
	private boolean destroyFormattedRecords;

	public FndXmlRecordFormatter( FndXmlWriter writer )
			throws ParseException
	{
		this.writer = writer;
	}

	public void setDirection( FndRecordFormat.Direction direction )
	{
		this.direction = direction;
	}

	public FndRecordFormat.Direction getDirection()
	{
		return direction;
	}

	public void setDestroyFormattedRecords( boolean flag )
	{
		destroyFormattedRecords = flag;
	}

	public boolean destroyFormattedRecords()
	{
		return destroyFormattedRecords;
	}

	public void setAddDefaultNamespaces( boolean on )
	{
		addDefaultNamespaces = on;
	}

	public boolean addDefaultNamespaces()
	{
		return addDefaultNamespaces;
	}

	public void setDefaultNamespace( String namespace )
	{
		defaultNamespace = namespace;
	}

	public String getDefaultNamespace()
	{
		return defaultNamespace;
	}

	/**
	 * True only when flags is positive.
	 */
	public boolean addRecordAttributes()
	{
		return flags > 0;
	}

	public boolean isFlagSet( int flag )
	{
		return (flags & flag) != 0;
	}

	/**
	 * Sets the flags for the XML meta data. The flags are cleared when formatting if a default namespace
	 * has been set through {@link #setDefaultNamespace(String)}.
	 * 
	 * @param flags
	 *           One or more flag bits OR'd together
	 */
	public void setFlags( int flags )
	{
		this.flags = flags;
	}

	public void formatRecord( FndAbstractRecord record )
			throws ParseException
	{
		formatRecord( record, null, null );
	}

	/**
	 * Both branches overwrite defaultNamespace, and the first also clears flags, until the record
	 * is formatted. The serializer reads these values back from this formatter. For example, "order" becomes
	 * "urn:vendor-example:schemas:order".
	 */
	public void formatRecord( FndAbstractRecord record, FndAttribute customAttr, FndAttributeXmlFormatter customFormatter )
			throws ParseException
	{
		String savedNamespace = defaultNamespace;
		int savedFlags = flags;
		// An explicit namespace disables the meta data flags
		if (defaultNamespace != null) {
			flags = 0;
			defaultNamespace = "urn:vendor-example:schemas:" + defaultNamespace;
		} else
			defaultNamespace = FndXmlUtil.getSchemaNameForView( record, direction );

		try {
			FndXmlStreamSerializer serializer = new FndXmlStreamSerializer( writer, this );
			FndRecordInternals.formatToXml( record, serializer, customAttr, customFormatter );
		} finally {
			defaultNamespace = savedNamespace;
			flags = savedFlags;
		}
	}

	public void formatArray( FndAbstractArray array )
			throws ParseException
	{

		// Without a direction, the wrapper is named from the record type, e.g. "ORDER" gives
		// "ORDER_LIST". Otherwise the direction's string is used.
		String name = direction == null ? array.newRecord().getType() + "_LIST" : direction.toString();
		String savedNamespace = defaultNamespace;
		int savedFlags = flags;

		// An explicit namespace disables the meta data flags
		if (defaultNamespace != null) {
			flags = 0;
			defaultNamespace = "urn:vendor-example:schemas:" + defaultNamespace;
		} else
			defaultNamespace = FndXmlUtil.getSchemaNameForView( array.newRecord(), direction ) + "_list";
		// Lowercased for arrays only. formatRecord keeps the case it derives.
		defaultNamespace = defaultNamespace.toLowerCase();

		try {
			// Created only after the namespace and flags are settled, since it receives this
			// formatter.
			FndXmlStreamSerializer serializer = new FndXmlStreamSerializer( writer, this );
			serializer.startElement( name );
			serializer.newLine();

			// Each element is written inside the wrapper without a custom attribute or formatter. An
			// empty array yields just the start and end tags.
			for (int i = 0; i < array.size(); i++)
				FndRecordInternals.formatToXml( FndAttributeInternals.internalGet( array, i ), serializer, null, null );

			serializer.endElement( name );
			serializer.newLine();
		} finally {
			defaultNamespace = savedNamespace;
			flags = savedFlags;
		}
	}

}
