package ifs.fnd.record;

import java.io.Serializable;

/**
 * Metadata for one attribute. Copies made with the copying constructor share one identity, so
 * match() can recognise them whatever their names.
 */
public class FndAttributeMeta implements Serializable {

	public enum Direction {IN, IN_OUT, OUT, RETURN_VALUE}

	public static final Direction IN           = Direction.IN;           // An input parameter.
	public static final Direction IN_OUT       = Direction.IN_OUT;       // A parameter passed both ways.
	public static final Direction OUT          = Direction.OUT;          // An output parameter.
	public static final Direction RETURN_VALUE = Direction.RETURN_VALUE; // A return value.

	/**
	 * Direction of the attribute (ie., in, out, inout)
	 */
	private Direction direction;

	/**
	 * The record meta for the object instance to which this attribute definition belongs
	 */
	private FndRecordMeta recordMeta = null;

	/**
	 * The type of this attribute
	 */
	private FndAttributeType type = null;

	/**
	 * In the case of aggregate/array types: the relevant inner type(s),
	 * ie., the type of record/array attributes or element types
	 */
	private FndAttributeType[] innerTypes = null;

	/**
	 * The name of this attribute
	 */
	private String name = null;

	/**
	 * The names of the column(s) to which this attribute is mapped in the DB.
	 */
	private String[] dataColumns = null;

	/**
	 * The DB types of the column(s)
	 */
	private FndSqlType[] dataColumnTypes = null;

	/**
	 * The names of the corresponding domain column in the DB
	 */
	private String[] domainColumns = null;

	/**
	 * Indicates whether or not this attribute is mapped to a long column
	 */
	private boolean longColumn = false;

	/**
	 * True iff this attribute is a primary key attribute
	 */
	private boolean key = false;

	/**
	 * A definition of this attribute
	 */
	private String definition = null;

	/**
	 * The PLSQL package of the IID
	 */
	private String iidPlsqlPackage = null;

	/**
	 * The flag which indicates whether or not the attribute is a reference to a container
	 */
	private boolean containerRef = false;

	/**
	 * The corresponding view for the reference
	 */
	private String referredView = null;
	/**
	 * The corresponding entity for the reference
	 */
	private String referredEntity = null;

	/****** CONST: flags - flags for FndAttributeMeta *****/
	public static final int MANDATORY           =    1;
	/**
	 * Each flag is a distinct power of two, so several can be ORed into one int. For example,
	 * MANDATORY | PERSISTENT = 1 + 8 = 9.
	 */
	public static final int UPPER_CASE          =    2;
	public static final int SYSTEM_KEY          =    4;
	public static final int PERSISTENT          =    8;
	public static final int PUBLIC              =   16;
	public static final int QUERYABLE           =   32;
	public static final int DERIVED             =   64;
	public static final int SERVER_GENERATED    =  128;
	public static final int UPDATE_ALLOWED      =  256;
	public static final int ENCRYPTED_VALUE     =  512;
	public static final int CUSTOM_FIELD        = 1024;

	/**
	 * The maximum length of the type data.
	 */
	private int length = -1;
	/**
	 * The precision of the type data for NUMBER attributes.
	 */
	private int precision = -1;
	/**
	 * As with length and precision, -1 means not given.
	 */
	private int scale = -1;

	/**
	 * The flags which may indicate multiple properties of this attribute
	 */
	private int flags = UPDATE_ALLOWED;

	/**
	 * True iff this attribute is a regular attribute of an entity
	 */
	private boolean isEntityAttribute = false;
		
	/**
	 * Identity shared by this meta-attribute and all copies made from it.
	 */
	private final FndAttributeMeta idMeta;

	/**
	 * idMeta is final, so every constructor that does not delegate through this(...) must set it.
	 * A new meta is its own identity.
	 */
	public FndAttributeMeta(String name) {
		this.name = name;
         	idMeta = this;
	}

	public FndAttributeMeta(String name, Direction direction) {
        	this(name);
		this.direction = direction;
	}

	/**
	 * @param type the {@link ifs.fnd.record.FndAttributeType} of this attribute
	 */
	public FndAttributeMeta(FndAttributeType type) {
        	// The attribute type is also stored as the only inner type, as setType() does.
        	FndAttributeType[] types = {type};
		this.innerTypes = types;
		this.type = type;
        	idMeta = this;
	}

	public FndAttributeMeta(FndAttributeType type, String name) {
		this(type);
		this.name = name;
	}

	/**
	 * This constructor is used when the attribute does not belong to
	 * an {@link FndRecordMeta}
	 * @param name the name of this attribute
	 * @param column the column of the attribute
	 */
	public FndAttributeMeta(String name, String column) {
		this.name = name;
		// A null or empty column leaves dataColumns null, and getColumn() then returns null.
		if (column != null && column.length() > 0) {
			dataColumns = new String[]{column};
		}
        	idMeta = this;
	}
	
	public FndAttributeMeta(String name, String column, boolean longColumn) {
		this(name, column);
		this.longColumn = longColumn;
	}

	public FndAttributeMeta(FndAttributeType type, String name, boolean longColumn) {
		this(type, name);
		this.longColumn = longColumn;
	}
	
	/**
	 * 
	 * @param recordMeta an instance of {@link ifs.fnd.record.FndRecordMeta} into which this attribute is added
	 * @param name the name of this attribute
	 */
	public FndAttributeMeta(FndRecordMeta recordMeta, String name) {
		this(name);
		this.recordMeta = recordMeta;
	}

	/**
	 * 
	 * @param recordMeta an instance of {@link ifs.fnd.record.FndRecordMeta} into which this attribute is added
	 * @param name the name of this attribute
	 * @param longColumn indicates whether or not this attribute is mapped to a long column
	 */
	public FndAttributeMeta(FndRecordMeta recordMeta, String name, boolean longColumn) {
		this(recordMeta, name);
		this.longColumn = longColumn;
	}


	/**
	 * 
	 * @param recordMeta an instance of {@link ifs.fnd.record.FndRecordMeta} into which this attribute is added
	 * @param name the name of this attribute
	 * @param column the column of the attribute
	 */
	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column) {
		this(recordMeta, name);
		if (column != null && column.length() > 0) {
			dataColumns = new String[]{column};
		}
	}

	/**
	 * 
	 * @param recordMeta an instance of {@link ifs.fnd.record.FndRecordMeta} into which this attribute is added
	 * @param name the name of this attribute
	 * @param column the column of the attribute
	 * @param longColumn indicates whether or not this attribute is mapped to a long column
	 */
	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column, boolean longColumn) {
		this(recordMeta, name, column);
		this.longColumn = longColumn;
	}

	/**
	 * 
	 * @param recordMeta an instance of {@link ifs.fnd.record.FndRecordMeta} into which this attribute is added
	 * @param name the name of this attribute
	 * @param column the column of the attribute
	 * @param longColumn indicates whether or not this attribute is mapped to a long column
	 * @param key a flag denoting whether or not this attribute is a primary key column
	 */
	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column, boolean longColumn, boolean key) {
		this(recordMeta, name, column, longColumn);
		this.key = key;
	}

	/**
	 * 
	 * @param recordMeta an instance of {@link ifs.fnd.record.FndRecordMeta} into which this attribute is added
	 * @param name the name of this attribute
	 * @param column1 the domain column of the attribute
	 * @param column2 the data column of the attribute
	 */
	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column1, String column2) {
		// column1 goes to the domain columns and column2 to the data columns. Either is skipped
		// when null or empty.
		this(recordMeta, name);
		if (column1 != null && column1.length() > 0) {
			domainColumns = new String[]{column1};
		}
		if (column2 != null && column2.length() > 0) {
			dataColumns = new String[]{column2};
		}
	}
	
	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String[] domainColumns, String[] dataColumns, FndSqlType[] dataColumnTypes) {
        	this(recordMeta, name);
		// The given arrays are stored as they are, so later changes to their elements are seen
		// through this meta.
		this.domainColumns = domainColumns;
		this.dataColumns = dataColumns;
		this.dataColumnTypes = dataColumnTypes;
	}
	
	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String[] domainColumns, String[] dataColumns, FndSqlType[] dataColumnTypes, boolean key) {
        	this(recordMeta, name, domainColumns, dataColumns, dataColumnTypes);
		this.key = key;
	}

	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column1, String column2, String referredView, String referredEntity, boolean containerRef) {
		this(recordMeta, name, column1, column2);
		this.referredView = referredView;		
		this.referredEntity = referredEntity;
		this.containerRef = containerRef;		
	}
	
	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column1, String column2, String referredView, String referredEntity, boolean containerRef, boolean key) {
		this(recordMeta, name, column1, column2, referredView, referredEntity, containerRef);
		this.key = key;
	}

	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String[] domainColumns, String[] dataColumns, FndSqlType[] dataColumnTypes, String referredView, String referredEntity, boolean containerRef) {
        	this(recordMeta, name, domainColumns, dataColumns, dataColumnTypes);
		this.referredView = referredView;		
		this.referredEntity = referredEntity;
		this.containerRef = containerRef;		
	}

	/**
	 * 
	 * @param recordMeta an instance of {@link ifs.fnd.record.FndRecordMeta} into which this attribute is added
	 * @param name the name of this attribute
	 * @param column the column of the attribute
	 * @param flags the flags which may indicate multiple properties of the attribute
	 */
	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column, int flags) {
		this(recordMeta, name, column);
		// The flags are ORed into the default UPDATE_ALLOWED, so passing flags can never clear it.
		// Call unsetFlag() to remove it.
		setFlagValue(flags);
	}

	/**
	 * 
	 * @param recordMeta an instance of {@link ifs.fnd.record.FndRecordMeta} into which this attribute is added
	 * @param name the name of this attribute
	 * @param column1 the domain column of the attribute
	 * @param column2 the data column of the attribute
	 * @param flags the flags which may indicate multiple properties of the attribute
	 */
	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column1, String column2, int flags) {
		this(recordMeta, name, column1, column2);
		setFlagValue(flags);
	}
	
	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column, boolean longColumn, boolean key, int flags) {
		this(recordMeta, name, column, longColumn, key);
		setFlagValue(flags);
	}

	/**
	 * 
	 * @param recordMeta an instance of {@link ifs.fnd.record.FndRecordMeta} into which this attribute is added
	 * @param name the name of this attribute
	 * @param column the column of the attribute
	 * @param flags the flags which may indicate multiple properties of the attribute
	 * @param length the maximum length of the type data
	 */
	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column, int flags, int length) {
		this(recordMeta, name, column, flags);
		this.length = length;
	}

	/**
	 * 
	 * @param recordMeta an instance of {@link ifs.fnd.record.FndRecordMeta} into which this attribute is added
	 * @param name the name of this attribute
	 * @param column the column of the attribute
	 * @param flags the flags which may indicate multiple properties of the attribute
	 * @param key a flag denoting whether or not this attribute is a primary key column
	 */
	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column, int flags, boolean key) {
		this(recordMeta, name, column, flags);
		this.key = key;
	}
	
	/**
	 * 
	 * @param recordMeta an instance of {@link ifs.fnd.record.FndRecordMeta} into which this attribute is added
	 * @param name the name of this attribute
	 * @param column the column of the attribute
	 * @param flags the flags which may indicate multiple properties of the attribute
	 * @param length the maximum length of the type data
	 * @param key a flag denoting whether or not this attribute is a primary key column
	 */
	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column, int flags, int length, boolean key) {
		this(recordMeta, name, column, flags, length);
		this.key = key;
	}

	/**
	 * 
	 * @param recordMeta an instance of {@link ifs.fnd.record.FndRecordMeta} into which this attribute is added
	 * @param name the name of this attribute
	 * @param column the column of the attribute
	 * @param flags the flags which may indicate multiple properties of the attribute
	 * @param precision the precision of the type data for NUMBER attribute
	 * @param scale the scale of the type data for NUMBER attribute
	 */
	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column, int flags, int precision, int scale) {
		this(recordMeta, name, column, flags);
		this.precision = precision;
		this.scale = scale;
	}

	/**
	 * 
	 * @param recordMeta an instance of {@link ifs.fnd.record.FndRecordMeta} into which this attribute is added
	 * @param name the name of this attribute
	 * @param column the column of the attribute
	 * @param flags the flags which may indicate multiple properties of the attribute
	 * @param precision the precision of the type data for NUMBER attribute
	 * @param scale the scale of the type data for NUMBER attribute
	 * @param key a flag denoting whether or not this attribute is a primary key column
	 */
	public FndAttributeMeta(FndRecordMeta recordMeta, String name, String column, int flags, int precision, int scale, boolean key) {
		this(recordMeta, name, column, flags, precision, scale);
		this.key = key;
	}

	/**
	 * Creates a persistent attribute.
	 * @param isEntityAttribute true if this is an entity attribute
	 * @param name the name of this attribute
	 * @param column the column of the attribute
	 */
	public FndAttributeMeta(boolean isEntityAttribute, String name, String column) {
		this(name, column);
		this.isEntityAttribute = isEntityAttribute;
		// The flags become UPDATE_ALLOWED | PERSISTENT = 256 + 8 = 264.
		this.setFlagValue(FndAttributeMeta.PERSISTENT);
	}

	/**
	 * Creates a persistent attribute.
	 * @param isEntityAttribute true if this is an entity attribute
	 * @param name the name of this attribute
	 * @param column the column of the attribute
	 * @param length the maximum length of the type data
	 */
	public FndAttributeMeta(boolean isEntityAttribute, String name, String column, int length) {
		this(isEntityAttribute, name, column);
		this.length = length;
	}

	/**
	 * Create a copy of the specified FndAttributeMeta with a new name.
	 */
	public FndAttributeMeta(FndAttributeMeta attr, String name) {
		// Arrays are shared by reference with attr, not cloned. Taking attr.idMeta makes match()
		// true between the copy and its source, and also for copies of copies.
		this.name = name;
		this.direction = attr.direction;
		this.recordMeta = attr.recordMeta;
		this.type = attr.type;
		this.innerTypes = attr.innerTypes;
		this.dataColumns = attr.dataColumns;
		this.dataColumnTypes = attr.dataColumnTypes;
		this.domainColumns = attr.domainColumns;
		this.longColumn = attr.longColumn;
		this.key = attr.key;
		this.definition = attr.definition;
		this.iidPlsqlPackage = attr.iidPlsqlPackage;
		this.containerRef = attr.containerRef;
		this.referredView = attr.referredView;
		this.referredEntity = attr.referredEntity;
		this.length = attr.length;
		this.precision = attr.precision;
		this.scale = attr.scale;
		this.flags = attr.flags;
		this.isEntityAttribute = attr.isEntityAttribute;
		this.idMeta = attr.idMeta;
	}
	
	/**
	 * Compares meta-attributes. Two meta-attributes match if one
	 * is a copy of the other or both are copies of the same original.
	 */
    public boolean match(FndAttributeMeta x)
    {
        // This is a reference comparison of identities, so names and columns play no part. A null
        // x throws NullPointerException.
        return this.idMeta == x.idMeta;
    }

	public Direction getDirection() {
		return direction;
	}

	public boolean isEntityAttribute() {
		return isEntityAttribute;
	}

	private boolean getFlagValue(int flag) {
		// This is true if any bit of flag is set, so a combined mask tests "any of", not "all of".
		return (flags & flag) != 0;
        }

	public final boolean isMandatory() {
		return this.getFlagValue(MANDATORY);
	}
    	
	public final boolean isUpperCase() {
		return this.getFlagValue(UPPER_CASE);
	}
    	
	public final boolean isQuearyable() {
		return this.getFlagValue(QUERYABLE);
	}

	public final boolean isPersistent() {
		return this.getFlagValue(PERSISTENT);
	}
    	
	public final boolean isPublic() {
		return this.getFlagValue(PUBLIC);
	}
    	
	public final boolean isDerived() {
		return this.getFlagValue(DERIVED);
	}
    	
	public final boolean isServerGenerated() {
		return this.getFlagValue(SERVER_GENERATED);
	}
    	
	public final boolean isUpdateAllowed() {
		return this.getFlagValue(UPDATE_ALLOWED);
	}
    	
	public final boolean isEncrypted() {
		return this.getFlagValue(ENCRYPTED_VALUE);
	}
    	
	public final boolean isCustomField() {
		return this.getFlagValue(CUSTOM_FIELD);
	}
    	
	protected final void setFlagValue(int flag) {
		// This only adds bits and never clears one.
		flags |= flag;
        }

	/**
	 * Clears the given flag.
	 *
	 * @param flag the attribute flag to unset
	 * @return this object
	 * 
	 */
	public FndAttributeMeta unsetFlag(int flag) {
		// Every bit set in flag is cleared and the others are kept. For example, flags 264 with
		// PERSISTENT unset become 256. Returns this so calls can be chained.
		flags &= ~flag;
		return this;
        }

	public FndRecordMeta getRecordMeta() {
		return recordMeta;
	}
    	
	/**
	 * Install an {@link ifs.fnd.record.FndRecordMeta} into this attribute meta-data instance,
	 * unless one is already installed.
	 */
	public void setRecordMeta(FndRecordMeta recordMeta) {
		// The first record meta installed wins. Later calls are ignored, but a null argument
		// leaves the slot open.
		if(this.recordMeta == null) {
			this.recordMeta = recordMeta;
		}
	}
    	
	public String getName() {
		return name;
	}
        
	/**
	 * Returns the view referred to by this attribute.
	 */
	public String getReferredView() {
		return referredView;
	}

	/**
	 * Returns the entity referred to by this attribute.
	 */
	public String getReferredEntity() {
		return referredEntity;
	}

	public int getLength() {
		return length;
	}


	public int getPrecision() {
		return precision;
	}

	public int getScale() {
		return scale;
	}

	public String getFullName() {
		String fullName;
		if (recordMeta != null) {
			// With a record meta the result is "package.type.name". Without one it is just the
			// name.
			fullName = recordMeta.getPackage() + "." + recordMeta.getType() + "." + this.name;
		}
		else {
			fullName = this.name;
		}
		return fullName;
	}

	public void setLength(int attrLength) {
		this.length = attrLength;
	}

	/**
	 * Sets the name of this attribute meta, unless a name is already set.
	 */
	public void setName(String name) {
		// The name can be set once. A name given at construction cannot be replaced here.
		if (this.name == null) {
			this.name = name;
		}
	}

	/**
	 * Returns the names of the columns. If there is only one column
	 * as is mostly the case, consider using getColumn instead.
	 *
	 */
	public String[] getColumns() {
       		return dataColumns;
        }

	/**
	 * Returns the name of the first column, or null if there are no columns.
	 *
	 */
	public String getColumn() {
		if (dataColumns != null) {
			// Only the first column is returned. An empty array from the array constructors would
			// throw here.
			return dataColumns[0];
        	}
		return null;
        }

        /**
         * Returns the types of the columns. 
         * 
         */
	public FndSqlType[] getColumnTypes() {
         	return dataColumnTypes;
        }

	/**
	 * Returns the name of the domain columns
	 * 
	 */
	public String[] getDomainColumns() {
		return domainColumns;
	}
	
	public FndAttributeType getType() {
		return type;
	}
  
	/**
	 * Install an attribute type in this attribute meta-data instance,
	 * unless one is already installed.
	 */
	public void setType(FndAttributeType type) {
        	// Only the first type installed is kept. When it is installed, innerTypes is reset to
        	// that single type, replacing anything set earlier by setInnerTypes().
        	if(this.type == null) {
	        	FndAttributeType[] types = {type};
			this.innerTypes = types;
	        	this.type = type;
        	}
	}

	  
	/**
	 * Returns an array of inner types for this attribute, that is,
	 * array attribute element types or component attribute types.
	 */
	public FndAttributeType[] getInnerTypes() {
		return innerTypes;
	}
  
	/**
	 * Install the inner types in this attribute meta-data instance
	 */
	public void setInnerTypes(FndAttributeType[] types) {
		// This does not touch type, so the two can disagree after this call.
		this.innerTypes = types;
	}
	
	public boolean isLong() {
		return longColumn;
	}
	  
	public boolean isContainerReference() {
		return containerRef;
	}
	  
	/**
	 * Returns true if this attribute is a key attribute.
	 */
	public boolean isKey() {
		// An explicit key setting takes precedence. Otherwise the answer comes from the attribute
		// type, and false if there is none.
		if(key) return true;
		
		if(type != null) {
		return type.isKey();
		}
		return false;
	}


	public FndAttributeMeta setDefinition(String definition) {
		this.definition = definition;
	        return this;
	}

	public String getDefinition() {
		return definition;
	}
    	
	public FndAttributeMeta setIidPlsqlPackage(String iidPlsqlPackage) {
		this.iidPlsqlPackage = iidPlsqlPackage;
		return this;
	}
    	
	public String getIidPlsqlPackage() {
		return iidPlsqlPackage;
	}
}
