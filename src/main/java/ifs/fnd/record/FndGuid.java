package ifs.fnd.record;

import ifs.fnd.base.ApplicationException;
import ifs.fnd.base.SystemException;

/**
 * Globally unique identifier.
 *
 * @ifs.tag Globally-Unique-Identifier
 * @ifs.properties generate-meta-data=false
 */
public final class FndGuid extends FndAlpha
{
	/**
	 * Parameterless CTOR
	 */
	public FndGuid()
	{
		super();
	}

	/**
	 * CTOR
	 *
	 * @param name Name of attribute
	 */
	public FndGuid(String name)
	{
		super(name);
	}

	/**
	 * CTOR
	 *
	 * @param meta Metadata for this attribute
	 */
	public FndGuid(FndAttributeMeta meta)
	{
		super(meta);
	}

	protected FndAttribute newAttribute(FndAttributeMeta meta)
	{
		return new FndGuid( meta );
	}

	public void setValue(FndGuid field) throws ApplicationException
	{
		// Copies only the string value of the other GUID.
		setValue(field.getValue());
	}
	
	public void assign(FndGuid from) throws SystemException, ApplicationException
	{
		// Typed overload so that GUIDs are assigned only from GUIDs.
		super.assign(from);
	}
}
