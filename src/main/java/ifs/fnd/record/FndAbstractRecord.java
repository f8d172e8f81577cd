package ifs.fnd.record;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.base.ValidationException;
import ifs.fnd.internal.FndRecordInternals;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.serialization.FndAttributeXmlFormatter;
import ifs.fnd.record.serialization.FndBufferUtil;
import ifs.fnd.record.serialization.FndRecordFormat;
import ifs.fnd.record.serialization.FndRecordSerialization;
import ifs.fnd.record.serialization.FndTokenReader;
import ifs.fnd.record.serialization.FndTokenWriter;
import ifs.fnd.record.serialization.FndXmlElementAttributeList;
import ifs.fnd.record.serialization.FndXmlSerializer;
import ifs.fnd.record.serialization.FndXmlUtil;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a FndAbstractRecord of values.
 */
public abstract class FndAbstractRecord implements FndRecordSerialization, Externalizable, Cloneable {

	protected FndRecordMeta meta = null;
	private byte flags = 0;


	private static final int DIRTY    = 1 << 0; // 1
	private static final int DEFAULTING          = 1 << 1; // 2
	public static final int REMOVE_NOT_ALLOWED   = 1 << 2; // 4
	private static final int IMPORTING         = 1 << 3; // 8

	private static final int RECORD_STATE_SHIFT = 4;

	private static final int RECORD_STATE_MASK = 0x70;

	private static final int RECORD_STATE_CLEAR_MASK = 0x0F;

	private static final int RECORD_STATE_COUNT = 4;

	private String identity = null;
	private List<FndAttribute> attributes = new ArrayList<FndAttribute>(4);
	private List<FndAbstractRecord> records;
	private List<FndCompoundReference> references;

	private FndSortKey sortKey;
	private FndCompoundReference primaryKey;
	private FndCompoundReference parentKey;

	protected FndCompoundAttribute container = null;

	/**
	 * Constructor
	 */
	public FndAbstractRecord() {
		/* Leave it empty. */
	}
	
	
	/**
	 * Constructor taking a meta data object.
	 */
	public FndAbstractRecord(FndRecordMeta meta) {
		this.meta = meta;
	}

	/**
	 * Constructor taking a type name.
	 */
	public FndAbstractRecord(String type) {
		this.meta = new FndRecordMeta(type);
	}

	/**
	 * Constructor taking a token stream which will be parsed.
	 */
	public FndAbstractRecord(FndTokenReader stream) throws ParseException {
		parse(stream);
	}

	/**
	 * Constructor taking a token stream which will be parsed and a meta
	 * data object.
	 */
	public FndAbstractRecord(FndRecordMeta meta, FndTokenReader stream) throws ParseException {
		this.meta = meta;
		parse(stream);
	}

    String getRecordName() {
        return null;
    }

	private boolean isFlagSet(int flag) {
		return (flags & flag) != 0;
	}

	final void setFlag(int flag) {
		flags |= flag;
	}
	
	final void setFlags(FndAbstractRecord from) {
		flags = from.flags;
	}

	private void unsetFlag(int flag) {
		flags &= ~flag;
	}

	private int getRecordStateOrdinal() {
		return (flags & RECORD_STATE_MASK) >>> RECORD_STATE_SHIFT;
	}

	private void setRecordStateOrdinal(int ordinal) {
		flags = (byte)((flags & RECORD_STATE_CLEAR_MASK) | (ordinal << RECORD_STATE_SHIFT));
	}

	private boolean hasAction() {
		return isDefaulting() || !isRemoveAllowed();
	}

	private String formatAction() {
		String action = "";

		if (isDefaulting())
			action += 'D';
		if (!isRemoveAllowed())
			action += 'R';

		return action;
	}

	private void parseAction(String action) {
		defaulting(action.indexOf('D') != -1);
		setRemoveAllowed(action.indexOf('R') == -1);
	}

	/**
	 * Set defaulting flag on.
	 */
	public final void defaulting(boolean defaulting) {
		if (defaulting)
			setFlag(DEFAULTING);
		else
			unsetFlag(DEFAULTING);
	}

	/**
	 * Check if defaulting flag is on.
	 */
	public final boolean isDefaulting() {
		return isFlagSet(DEFAULTING);
	}

	/**
	 * Turns on/off importing flag.
	 */
	final void setImporting(boolean flag) {
		if (flag)
			setFlag(IMPORTING);
		else
			unsetFlag(IMPORTING);
	}

	/**
	 * Returns true if importing flag is set.
	 */
	final boolean isImporting() {
		return isFlagSet(IMPORTING);
	}

	/**
	 * Set on/off remove flag.
	 */
	public final void setRemoveAllowed(boolean allowed) {
		if (!allowed)
			setFlag(REMOVE_NOT_ALLOWED);
		else
			unsetFlag(REMOVE_NOT_ALLOWED);
	}

	/**
	 * Returns true if remove flag is on.
	 */
	public final boolean isRemoveAllowed() {
		return !isFlagSet(REMOVE_NOT_ALLOWED);
	}

	final void setSortKey(FndSortKey sortKey) {
		this.sortKey = sortKey;
	}

	final FndSortKey getSortKey() {
		return sortKey;
	}

	/** @exclude */
	public void writeExternal(ObjectOutput out) throws IOException {

		Logger log = LogMgr.getClassLogger(Serializable.class);
		try {
			byte[] buf = FndBufferUtil.formatRecord(this);
			out.writeInt(buf.length);
			out.write(buf);
			out.flush();

		} catch (IfsException e) {
			throw new java.io.IOException("Failed serializing record: " + e.getMessage(), e);
		}

		if (log.debug)
			log.debug("Record serialized");
	}


	/** @exclude */
	public void readExternal(ObjectInput in) throws java.io.IOException, ClassNotFoundException {

		Logger log = LogMgr.getClassLogger(Serializable.class);

		try {
			int length = in.readInt();

			if (length < 0)
				throw new java.io.IOException("Failed de-serializing record: invalid length " + length);

			byte[] buf = readRecordBytes(in, length);

			FndBufferUtil.parseRecord(buf, this);

		} catch (IfsException e) {
			throw new java.io.IOException("Failed de-serializing record: " + e.getMessage(), e);
		}

		if (log.debug)
			log.debug("Record deserialized");
	}

	private static byte[] readRecordBytes(ObjectInput in, int length) throws IOException {
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Assign this record to the supplied record. The supplied record
	 * must have the same meta data. This method will assign  each
	 * attribute of this record to the corresponding attribute in the
	 * from record. All nested records will also be assigned.
	 */
	protected final void assign(FndAbstractRecord from) throws SystemException {

		if (meta != from.meta)
			throw new SystemException("RECASSIGNMETA:Could not assign &1 to &2 since record types does not match.", from.getName(), this.getName());

		setRecordStateOrdinal(from.getRecordStateOrdinal());

		int numAttrs = Math.min(getAttributeCount(), from.getAttributeCount());

		for (int i = 0; i < numAttrs; ++i) {
			FndAttribute toAttr = getAttribute(i);
			FndAttribute fromAttr = from.getAttribute(i);
			if (toAttr.getMeta().match(fromAttr.getMeta()))
                toAttr.assign(fromAttr);
		}
	}

	/**
	 * Replaces the whole content of this record with a copy of the supplied record.
	 */
	protected final void replaceAllContent(FndRecord from) throws SystemException {
		if (!(this instanceof FndRecord))
			throw new SystemException("REPLACEERROR:Could not assign &1 to &2 since target is not an FndRecord.", from.getName(), this.getName());
		try {
			meta = from.getMeta();

			int size = from.getAttributeCount();
			List<FndAttribute> newAttributes = new ArrayList<FndAttribute>(size);
			for (int i = 0; i < size; i++) {
				FndAttribute attr = from.getAttribute(i);
				newAttributes.add((FndAttribute)attr.clone());
			}

			final List sourceRecords = FndRecordInternals.getRecords(from);
			size = sourceRecords.size();
			List<FndAbstractRecord> newRecords = new ArrayList<FndAbstractRecord>(size);
			for (int i = 0; i < size; i++) {
				FndAbstractRecord record = (FndAbstractRecord)sourceRecords.get(i);
				newRecords.add((FndAbstractRecord)record.clone());
			}

			attributes = newAttributes;
			if (newRecords.size() > 0)
				records = newRecords;
			else
				records = null;
			flags = ((FndAbstractRecord)from).flags;
			identity = from.getIdentity();
		} catch (java.lang.CloneNotSupportedException e) {
			throw new SystemException(e, "RECREPCONTCLONE:Could not assign &1 to &2.", from.getName(), this.getName());
		}
	}

    /**
     * Creates a clone for this FndAbstractRecord
     */
    public Object clone() throws java.lang.CloneNotSupportedException {
        FndAbstractRecord r = newInstance();
        FndAttribute oldAttr,newAttr;
        int i, aSize = r.getAttributeCount();
        
        for (i = 0; i < aSize; i++) {
        	oldAttr = getAttribute(i);
        	newAttr = r.getAttribute(i);
        	try{
        		oldAttr.copy(newAttr, true);
        	}
        	catch(SystemException e){
        		throw new java.lang.CloneNotSupportedException(e.getMessage());
        	}
        }
        
        aSize = getAttributeCount();
        for (; i < aSize; i++) {
            FndAttribute attr = getAttribute(i);
            r.add((FndAttribute)(attr.clone()));
        }
        
        i = records != null ? records.size() : 0;
        for (int j = 0; j < i; j++) {
            FndAbstractRecord subRec = records.get(j);
            r.addRecord((FndAbstractRecord)(subRec.clone()));
        }
        
        String name = getRecordName();
        if (name != null)
            r.setName(name);

        r.flags = this.flags;
        r.identity = this.identity;
        
        return r;
    }

	// Implementation Methods

	/**
	 * Method to be overridden in subclasses to create an instance of
	 * it-self.
	 */
	public abstract FndAbstractRecord newInstance();

	/**
	 * Method to be overridden in subclasses to create an array instance of
	 * itself.
	 */
	public abstract FndAbstractArray newArrayInstance();

	/**
	 * Method returning the type of this record.
	 */
	public String getType() {
		if (meta != null)
			return meta.getType();
		else
			return getRecordName();
	}

	/**
	 * Returns the name of this abstract record
	 */
	public String getName() {
		String name = getRecordName();
		if (name != null) return name;
		if (meta != null)
			return meta.getType();
		return "";
	}

	/**
	 * Set the name of this abstract record
	 * If not overriden, set name will throw runtime exception for any other class.
	 */
	protected void setName(String name) {
		throw new IfsRuntimeException("FNDRECSETNAME: Cannot set name in FndAbstractRecord of type &1", getClass().getName());
	}

	/**
	 * Method returning the current record state of this record.
	 * Returns one of the constants defined in FndRecordState or null.
     *
     */
	public final FndRecordState getState() {
		int ordinal = getRecordStateOrdinal();
		return ordinal == RECORD_STATE_COUNT ? null : FndRecordState.getInstance(ordinal);
	}

	/**
	 * Method to set the current record state of this record.
	 * Valid record states are: NEW_RECORD, QUERY_RECORD, MODIFIED_RECORD,
	 * and REMOVED_RECORD.
     *
     */
	public void setState(FndRecordState state) {
		setState(state, true);
	}

	/**
	 * Method to set the current record state of this record.
	 * Valid record states are: NEW_RECORD, QUERY_RECORD, MODIFIED_RECORD,
	 * and REMOVED_RECORD.
	 *
	 * @param    recursively  If true, the state will also be set in attributes
	 * 			and records nested in this record.
	 */
	public void setState(FndRecordState state, boolean recursively) {

		setRecordStateOrdinal(state == null ? RECORD_STATE_COUNT : state.getOrdinal());

		if (recursively) {

			if (state == null || state == FndRecordState.QUERY_RECORD) {

				int aSize = attributes.size();

				for(int i = 0; i < aSize; ++i) {
					FndAttribute attr = attributes.get(i);
					attr.setDirty(false);
				}

				clearDirty();
			}

			if (state == FndRecordState.REMOVED_RECORD || state == FndRecordState.NEW_RECORD) {
				markAllDetailsRecursively(state, true);

                if (container != null)
                    container.setDirty();

			} else if (state == FndRecordState.QUERY_RECORD || state == null) {
				markAllDetailsRecursively(state, false);

			} else if (state == FndRecordState.MODIFIED_RECORD && container != null) {
				container.setDirty();
			}
		}
	}

	/**
	 * Sets record to a query record
	 * @param query boolean value to represent the query mode
	 */
	public final void setQuery(boolean query) {

		int aSize = attributes.size();

		for(int i = 0; i < aSize; ++i)
			attributes.get(i).setQuery(query);
	}

	void setDirty() {
		setFlag(DIRTY);
	}

	final void clearDirty() {
		unsetFlag(DIRTY);
	}

	/**
	 * Return true if this record is dirty.
	 * @return whether record is dirty or not
	 */
	public final boolean isDirty() {
		return isFlagSet(DIRTY);
	}

	boolean makeParentDirty() {
		return true;
	}

	void propagateModify(boolean compound) {

		FndRecordState state = getState();

		if (state == FndRecordState.QUERY_RECORD || state == null)
			setState(FndRecordState.MODIFIED_RECORD, false);

		if (container != null) {
			container.setDirty();

			if (makeParentDirty())
				container.setParentDirty();
		}

		if (!compound){
			setDirty();
		}
	}

	protected final void setParentKey(FndCompoundReference ref) {
		parentKey = ref;
	}

	protected final void setContainer(FndCompoundAttribute container) {
		this.container = container;
	}

	public final FndCompoundReference getParentKey() {
		return parentKey;
	}

	public final FndCompoundAttribute getContainer() {
		return container;
	}

	/**
	 * Method to mark all records and attributes  in this record one state
	 * based on the supplied marker.
	 *
	 * @param    dependentDetailsOnly  If true, only dependent aggregates
	 * 			and arrays will be marked.
	 */
	private void markAllDetailsRecursively (FndRecordState state, boolean dependentDetailsOnly) {
		FndAttribute.Iterator iterator = details();

		while (iterator.hasNext()) {
			FndCompoundAttribute detail = (FndCompoundAttribute)iterator.next();

			boolean cascade = true;

			if (dependentDetailsOnly)
				cascade = detail.containsDependentDetails();

			if (!cascade)
				continue;

			else if (detail.exist() && detail.isVector())
				((FndAbstractArray)detail).markStateRecursively(state);

			else if (detail.exist() && detail.isCompound())
				((FndAbstractAggregate)detail).markStateRecursively(state);
		}
	}

	/**
	 * Returns true if there is any persistent attributes that is dirty.
	 *
	 * @return    true if any persistent attribute is dirty.
	 */
	protected final boolean hasDirtyPersistentAttributes () {

		for (int i = 0, aSize = attributes.size(); i < aSize; i++) {
			FndAttribute attr = attributes.get(i);
			if (attr.isDirty() && !attr.isCompound())
				return true;
		}

		return false;
	}

	/**
	 * Excludes attributes from result set.
	 */
	public final void excludeQueryResults() {

		int count = attributes.size();

		for (int i = 0; i < count; ++i)
			attributes.get(i).exclude();
	}

	/**
	 * Includes attributes in results set.
	 */
	public final void includeQueryResults() {

		int count = attributes.size();

		for (int i = 0; i < count; ++i)
			attributes.get(i).include();
	}

	/**
	 * Set the type. Creates an anonymous FndRecordMeta if it does not exist
	 */
	protected final void setType(String type) {

		if (meta == null)
			meta = new FndRecordMeta(type);

		else
			meta.setType(type);
	}

	/**
	 * Trigger the clear() method of all attributes in this record.
	 */
	public final void clear() {

		int aSize = attributes.size();

		for (int i = 0; i < aSize; i++)
			attributes.get(i).clear();

        int rSize = records != null ? records.size() : 0;
		for (int j = 0; j < rSize; j++)
			records.get(j).clear();
	}

	/**
	 * Trigger the setNonExistent() method of all attributes in this record.
	 */
	public final void setNonExistent() {

		int aSize = attributes.size();

		for (int i = 0; i < aSize; i++)
			attributes.get(i).setNonExistent();

        int rSize = records != null ? records.size() : 0;
		for (int j = 0; j < rSize; j++)
			records.get(j).setNonExistent();
	}

	/**
	 * Trigger the setNull() method of all attributes in this record.
	 */
	public final void setNull() {

		int aSize = attributes.size();

		for (int i = 0; i < aSize; i++)
			attributes.get(i).setNull();

        int rSize = records != null ? records.size() : 0;
		for (int j = 0; j < rSize; j++)
			records.get(j).setNull();
	}

	/**
	 * Trigger the setExistent() method of all attributes in this record.
	 */
	public final void setExistent() {

		int aSize = attributes.size();

		for (int i = 0; i < aSize; i++)
			attributes.get(i).setExistent();

        int rSize = records != null ? records.size() : 0;
		for (int j = 0; j < rSize; j++)
			records.get(j).setExistent();
	}

	/**
	 * Adds the supplied attribute to this record.
	 */
	protected final boolean add(FndAttribute attribute) {

		FndAttributeMeta attributeMeta = attribute.getMeta();

		if (attributeMeta.getRecordMeta() == null)
			attributeMeta.setRecordMeta(meta);

		attribute.setParentRecord(this);

		return attributes.add(attribute);
	}

	/**
	 * Method for internal use.
	 */
	final boolean addEntityAttribute(FndAttribute attribute) {
	    attribute.setParentRecord(this);
	    return attributes.add(attribute);
	}

	/**
	 * Returns attribute value of the specified attribute name.
	 */
	protected Object getAttributeValue(String name) {
	    int aSize = attributes.size();
		for (int i = 0; i < aSize; i++) {
			FndAttribute attribute = attributes.get(i);
			if (attribute.getName().equals(name))
				return attribute.internalGetValue();
		}
		return null;
	}

	/**
	 * Returns attribute value of the attribute at the specified position.
	 */
	protected Object getAttributeValue(int pos) {

		if (pos < attributes.size()) {
			FndAttribute attribute = attributes.get(pos);
			return attribute.internalGetValue();
		}
		return null;
	}


	/**
	 * Returns the index of the attribute with the specified name, or -1.
	 */
	protected final int getAttributeIndex(String name) {
	    int aSize = attributes.size();
		for (int i = 0; i < aSize; i++) {
			FndAttribute attribute = attributes.get(i);
			if (attribute.getName().equals(name))
				return i;
		}
		return -1;
	}

	/**
	 * Returns attribute index of the specified attribute name after the
	 * supplied previous attribute position.
	 */
	protected final int getAttributeIndex(String name, int previousAttribute) {
	    int aSize = attributes.size();
		for (int i = previousAttribute+1; i < aSize; i++) {
			FndAttribute attribute = attributes.get(i);
			if (attribute.getName().equals(name))
				return i;
		}
		for (int i=0;i <= previousAttribute;i++) {
			FndAttribute attribute = attributes.get(i);
			if (attribute.getName().equals(name))
				return i;
		}
		return -1;
	}


	/**
	 * Returns the attribute with the given name. Returns null if the
	 * attribute does not exists.
	 */
	public final FndAttribute getAttribute(String name) {

	    int aSize = attributes.size();
		for (int i = 0; i < aSize; i++) {
			FndAttribute attribute = attributes.get(i);
			if (attribute.getName().equals(name))
				return attribute;
		}
		return null;
	}

	/**
	 * Returns the attribute that matches with the supplied reference
	 * attribute based on the attributes meta structure.
	 */
	public final FndAttribute getAttribute(FndAttribute match) {

		FndAttributeMeta matchMeta = match.getMeta();

		int aSize = attributes.size();
		for (int i = 0; i < aSize; i++) {
			FndAttribute attribute = attributes.get(i);
			if (matchMeta.match(attribute.getMeta()))
				return attribute;
		}

		// Found no match, try with detail relations when the reference is compound and detail

		if (matchMeta instanceof FndCompoundAttributeMeta) {

			// Found no persistnet match overall, try to match by
			// detail relations

			for (int i = 0; i < aSize; i++) {
				FndAttribute attribute = attributes.get(i);

				FndAttributeMeta attrMeta = attribute.getMeta();
				if (attrMeta instanceof FndCompoundAttributeMeta) {
					FndCompoundAttributeMeta compoundMatchMeta = (FndCompoundAttributeMeta)matchMeta;
					FndCompoundAttributeMeta compoundMeta = (FndCompoundAttributeMeta)attrMeta;

					if (matchReferences(compoundMatchMeta.getParentKeyInParent(), compoundMeta.getParentKeyInParent()) &&
						matchReferences(compoundMatchMeta.getParentKeyInElement(), compoundMeta.getParentKeyInElement()))
						return attribute;
				}
			}
		}
		return null;
	}

	private boolean matchReferences(FndCompoundReferenceMeta ref1, FndCompoundReferenceMeta ref2) {
		return ref1 != null && ref2 != null && ref1.match(ref2);
	}

	final void removeAttribute(FndAttribute attr) {
		attributes.remove(attr);
	}

	final void setAttributeList(List<FndAttribute> attributes) {
		this.attributes = attributes;
	}

	final List<? super FndAbstractRecord> getRecords() {
		if (records == null)
			records = new ArrayList<FndAbstractRecord>(0);
		return (List)records;
	}

	/**
	 * Add a record to this record.
	 */
	protected final boolean addRecord(FndAbstractRecord record) {
		if (records == null)
			records = new ArrayList<FndAbstractRecord>(1);
		return records.add(record);
	}

	/**
	 * Return the record with the given name. Returns null if no
	 * record exist with the given name.
	 */
	protected final FndAbstractRecord getRecord(String name) {
		int i = records != null ? records.size() : 0;
		for (int j = 0; j < i; j++) {
			FndAbstractRecord rec = records.get(j);
			if (rec.getName().equals(name))
				return rec;
		}
		return null;
	}

	public final void formatBuffer(FndTokenWriter stream) throws ParseException {
		FndContext ctx = FndContext.getCurrentContext();
		ChangedValueMode mode = getChangedValueMode(this, ctx);
		boolean releaseMemory = ctx.getSerializationTarget() == FndRecordFormat.CLIENT;
		int i,j,aSize,rSize;
		FndAttribute attribute;
		FndAbstractRecord record;

		stream.write('\u001b');

		for (i = 0, aSize = attributes.size(); i < aSize; i++) {
			attribute = attributes.get(i);
			if (attribute.exist())
				attribute.format(stream, mode, releaseMemory);
		}

		for (j = 0, rSize = records != null ? records.size() : 0; j < rSize; j++) {
			record = records.get(j);

			if (record.getName() != null) {
				stream.write('\u0018');
				stream.write(record.getName());
			}
			if (record.getType() != null) {
				stream.write('\u0017');
				stream.write(record.getType());
			}

			FndRecordState state = record.getState();
			if (state != null) {
				stream.write('\u0016');
				stream.write(state.toString());
			}

			if (record.hasAction()) {
				stream.write('\u001c');
				stream.write(record.formatAction());
			}

			if (record.identity != null) {
				stream.write('\u000e');
				stream.write(record.identity);
			}

			record.formatBuffer(stream);
		}
		stream.write('\u001a');
	}

	final int serializedBufferSize(ChangedValueMode changedValueMode) {

		int i,size = 2;

		FndAttribute attr;
		FndAbstractRecord elem;
		String name;
		String type;
		FndRecordState state;
		
		int count = getAttributeCount();

		for (i = 0; i < count; i++) {
			attr = getAttribute(i);
			if (attr.exist())
				size += attr.serializedSize(changedValueMode);
		}

		count = records == null ? 0 : records.size();

		for (i = 0; i < count; i++) {

			elem = records.get(i);
			name = elem.getName();

			if (name != null)
				size += name.length()+1;

			type = elem.getType();

			if (type != null)
				size += type.length()+1;

			state = elem.getState();

			if (state != null)
				size += state.toString().length()+1;

			if (elem.hasAction())
				size += 2;

			if (elem.identity != null)
				size += elem.identity.length()+1;

			size += elem.serializedBufferSize(changedValueMode);
		}

		return size;
	}

	public final void formatItem(FndTokenWriter stream) throws ParseException {

		FndRecordState state = getState();
		String type = getType();
		String pkg = getMetaPackage();

		stream.write('\u0018');
		stream.write("DATA");

		if (type != null) {
			stream.write('\u0017');

			if (pkg != null) {
				stream.write(pkg);
				stream.write(".");
			}

			stream.write(type);
		}

		if (state != null) {
			stream.write('\u0016');
			stream.write(state.toString());
		}

		if (hasAction()) {
			stream.write('\u001c');
			stream.write(formatAction());
		}

		if (identity != null) {
			stream.write('\u000e');
			stream.write(identity);
		}

		formatBuffer(stream);
	}

	final int serializedItemSize(ChangedValueMode changedValueMode) {

		int size = 5;
		String recType = getType();

		if (recType != null) {
			size += recType.length() + 1;

			String pkg = getMetaPackage();
			if (pkg != null)
				size += pkg.length() + 1;
		}

		FndRecordState state = getState();

		if (state != null)
			size += state.toString().length() + 1;

		if (hasAction())
			size += 2;

		if (identity != null)
			size += identity.length() + 1;

		return size + serializedBufferSize(changedValueMode);
	}

	public final void format(FndTokenWriter stream) throws ParseException {

		String type = getType();

		stream.write('\u001b');

		if (type != null) {
			stream.write('\u0018');
			stream.write(type);
		}

		stream.write('\u001b');

		formatItem(stream);

		stream.write('\u001a');
		stream.write('\u001a');
	}

	final int serializedSize(ChangedValueMode changedValueMode) {

		int size = 4;
		String type = getType();

		if (type != null) size += type.length()+1;

		return size + serializedItemSize(changedValueMode);
	}

	public final int serializedSize() {
		return serializedSize(getChangedValueMode(this, FndContext.getCurrentContext()));
	}

	/**
	 * Factory method. Instantiates the right attribute sub class based
	 * on the supplied type and name.
	 */
	protected static FndAttribute newFndAttribute(FndAttributeType type, String name) {

		FndAttribute attribute;

		if (type == FndAttributeType.ALPHA)
			attribute = new FndAlpha(name);

		else if (type == FndAttributeType.BINARY)
			attribute = new FndBinary(name);

		else if (type == FndAttributeType.SIMPLE_ARRAY)
			attribute = new FndSimpleArray(name);

		else if (type == FndAttributeType.BOOLEAN)
			attribute = new FndBoolean(name);

		else if (type == FndAttributeType.DATE)
			attribute = new FndDate(name);

		else if (type == FndAttributeType.DECIMAL)
			attribute = new FndDecimal(name);

		else if (type == FndAttributeType.ENUMERATION)
			attribute = new FndEnumeration(name);

		else if (type == FndAttributeType.INTEGER)
			attribute = new FndInteger(name);

		else if (type == FndAttributeType.NUMBER)
			attribute = new FndNumber(name);

		else if (type == FndAttributeType.TEXT)
			attribute = new FndText(name);

		else if (type == FndAttributeType.TIME)
			attribute = new FndTime(name);

		else if (type == FndAttributeType.TIMESTAMP)
			attribute = new FndTimestamp(name);

		else if (type == FndAttributeType.AGGREGATE)
			attribute = new FndAggregate(name);

		else if (type == FndAttributeType.ARRAY)
			attribute = new FndArray(name);

		else
			attribute = new FndAttribute(name);

		return attribute;
	}

	public void parseBuffer(FndTokenReader stream) throws ParseException {

		char ch;
		String name;

		int attrIndex = -1;

		for (ch = stream.getDelimiter(); ch != '\u001a'; ch = stream.getDelimiter()) {

			FndAttribute attribute = null;

			name = null;

			if (ch == '\u0018') {
				name = stream.getToken();
				attrIndex = getAttributeIndex(name, attrIndex);

				if (attrIndex >= 0)
					attribute = getAttribute(attrIndex);

				else
					ch = stream.getDelimiter();
			}


			if (ch == '\u0017') {

				String typeString = stream.getToken();
				FndAttributeType type = FndAttributeType.toAttributeType(typeString);

				if (type != null) {
					attribute = newFndAttribute(type,name);

					if (attribute instanceof FndAbstractString && ("LPA".equals(typeString) || "LPT".equals(typeString)))
						((FndAbstractString)attribute).setLengthPrefixed();
					
					add(attribute);

				} else
					// Not a valid data type
					ch = stream.getDelimiter();
			}

			if (attribute != null) {
				attribute.parse(stream);

			} else {
				String state;
				String action = null;
				String id = null;

				if (ch == '\u0016') {
					state = stream.getToken();
					ch = stream.getDelimiter();
				} else
					state = null;


				// A nested record's state, action and identity belong to that record, which is
				// created below.
				if (ch == '\u001c') {
					action = stream.getToken();
					ch = stream.getDelimiter();
				}

				if (ch == '\u000e') {
					id = stream.getToken();
					ch = stream.getDelimiter();
				}

				boolean changeValue = false;

				// changed value marker
				if (ch == '\u0010') {
					changeValue = true;
					ch = stream.getDelimiter();
				}

				switch (ch) {
				case '\u0013':
					// set the value null, and the status to existent
					attribute = new FndAttribute(FndAttributeType.UNKNOWN, name);
					attribute.setState(state);
					attribute.setExistent();
					if (changeValue)
						attribute.setChangedValue();
					add(attribute);
					break;
				case '\u0014':
					// set the value null, and the status to existent
					attribute = new FndAttribute(FndAttributeType.UNKNOWN, name);
					attribute.setState(state);
					attribute.setExistent();
					attribute.set();
					if (changeValue)
						attribute.setChangedValue();
					add(attribute);
					break;
				case '\u0015': 	// start of attribute value
					attribute = new FndAttribute(FndAttributeType.UNKNOWN, name, stream.getToken());
					attribute.setState(state);
					if (changeValue)
						attribute.setChangedValue();
					add(attribute);
					break;
				case '\u001b': 		// start embedded record
					FndAbstractRecord record;
					if (name.equals("__COMPOUND")) {
						record = new FndCondition();
						record.setState(FndRecordState.QUERY_RECORD);
					} else if (name.equals("__SIMPLE")) {
						record = new FndSimpleCondition();
						record.setState(FndRecordState.QUERY_RECORD);
					} else if (name.equals("__DETAIL"))
						record = new FndDetailCondition();
					else {
						record = new FndRecord(name);
					}
					if (record instanceof FndCondition) {
						((FndCondition)record).setOwner(this);
					}
					if (state != null)
						record.setState(FndRecordState.parseString(state));
					if (action != null)
						record.parseAction(action);
					record.identity = id;
					record.parseBuffer(stream);
					addRecord(record);
					break;
				case '\u000f':
					throw new ParseException("UNCHANGED_VALUE_MARKER: Parsing of UNCHANGED_VALUE_MARKER is not supported on server-side");
				default:
					throw new ParseException("Expecting '*', '=' or '(' but found character code " + (int)ch);
				}
			}
		}
	}

	/**
	 * Parse a record from the supplied reader.
	 */
	public final void parse(FndTokenReader stream) throws ParseException {

		String name = null;

		char ch = stream.getDelimiter();

		setNonExistent();

		if (ch == '\u0019') {
			setName(stream.getToken());

			ch = stream.getDelimiter();
		}

		if (ch == '\u001b') {
			ch = stream.getDelimiter();
		}

		if (ch == '\u0018') {
			name = stream.getToken();
			if (getRecordName() == null && this instanceof FndRecord) {
				setName(name);
			}
			if (meta == null) meta = new FndRecordMeta(name);
			ch = stream.getDelimiter();
		}

		if (ch == '\u001b') {
			ch = stream.getDelimiter();
		}

		if (ch == '\u0018') {
			name = stream.getToken();
			ch = stream.getDelimiter();
		}

		if (ch == '\u0017') {
			name = stream.getToken();
			int i = name.lastIndexOf('.');
			if (i > 0) name = name.substring(i + 1);

			if (getRecordName() == null && this instanceof FndRecord) {
				setName(name);
			}

			if (meta == null) meta = new FndRecordMeta(name);
			ch = stream.getDelimiter();
		} else if (name != null && meta == null) {
			meta = new FndRecordMeta(name);
		}



		// Parse record state information. Reset it to null if no state information is supplied
		if (ch == '\u0016') {
			FndRecordState recState = FndRecordState.parseString(stream.getToken());
			setState(recState);

			ch = stream.getDelimiter();
		} else
			setState(null);

		if (ch == '\u001c') {
			parseAction(stream.getToken());
			ch = stream.getDelimiter();
		}

		if (ch == '\u000e') {
			identity = stream.getToken();
			ch = stream.getDelimiter();
		}

		if (ch == '\u001b') {
			parseBuffer(stream);
		}

	}

	public final void parseItem(FndTokenReader stream) throws ParseException {

		String name = null;

		char ch = stream.getDelimiter();

		setNonExistent();

		if (ch == '\u0018') {
			name = stream.getToken();
			ch = stream.getDelimiter();
		}

		if (ch == '\u0017') {
			name = stream.getToken();
			int i = name.lastIndexOf('.');
			if (i > 0) name = name.substring(i + 1);
				if (getRecordName() == null && this instanceof FndRecord) setName(name);
					if (meta == null) meta = new FndRecordMeta(name);
					ch = stream.getDelimiter();
		} else if (name != null && meta == null) {
			meta = new FndRecordMeta(name);
		}


		// Parse record state information. Reset it to null if no state information is supplied
		if (ch == '\u0016') {
			FndRecordState recState = FndRecordState.parseString(stream.getToken());
			setState(recState);

			ch = stream.getDelimiter();
		} else
			setState(null);

		if (ch == '\u001c') {
			parseAction(stream.getToken());
			ch = stream.getDelimiter();
		}

		if (ch == '\u000e') {
			identity = stream.getToken();
			ch = stream.getDelimiter();
		}


		if (ch == '\u001b')
			parseBuffer(stream);
	}

	public final String getMetaPackage() {
		if (meta != null)
			return meta.getPackage();
		else
			return null;
	}

	public final String getModule(){
        if (meta != null)
            return meta.getModule();
        else
            return null;

    }
    
    public final String getEntity(){
        if (meta != null)
            return meta.getEntity();
        else
            return null;
    }

	void formatToXml(FndXmlSerializer s, FndAttribute customAttr, FndAttributeXmlFormatter customFormatter) throws ParseException {
		FndXmlElementAttributeList attributeList = new FndXmlElementAttributeList();

		if (s.isFlagSet(FndXmlSerializer.FLAG_STATE_INFO)) {
			FndRecordState state = this.getState();
			if (state != null && state != FndRecordState.QUERY_RECORD) {
				if (state == FndRecordState.NEW_RECORD)
					attributeList.add("ifsrecord:state", "new");
				else if (state == FndRecordState.MODIFIED_RECORD)
					attributeList.add("ifsrecord:state", "modified");
				else if (state == FndRecordState.REMOVED_RECORD)
					attributeList.add("ifsrecord:state", "removed");
			} else {
				attributeList.add("ifsrecord:state", "queried");
			}
		}

		String name = null;
		if (meta != null && meta.isParameterListView())
			name = FndXmlUtil.getViewName(this,s.getDirection());
		else
			name = this.getName();


		if (s.addRecordAttributes()) {
			formatEntityAttributesToXml(s,attributeList);
		}


		s.startElement(name, attributeList);
		s.newLine();

		int attrCount = this.getAttributeCount();
		for (int i = 0; i < attrCount; ++i) {
			FndAttribute a = getAttribute(i);
			if (!isEntityAttribute(a) && FndXmlUtil.directionMatches(s, a)) {
				a.formatAttributeToXml(s, customAttr, customFormatter);
			}
		}

		s.endElement(name);
		s.newLine();
	}

	protected void formatEntityAttributesToXml(FndXmlSerializer s,FndXmlElementAttributeList attributes){}

	protected boolean isEntityAttribute(FndAttribute attr){
		return false;
	}

	public void validate() throws ValidationException {
		validate(true);
	}

	public void validate(boolean abort) throws ValidationException {

		// Validate all the attributes of this

		FndRecordState state = getState();

		if (state == FndRecordState.QUERY_RECORD)  return;

		if (state == FndRecordState.REMOVED_RECORD && !isRemoveAllowed())
			throw new ValidationException(null, Texts.VALIDATEREMOVE, getName());

		int attrCount = getAttributeCount();
		FndAttribute a;

		for (int i = 0; i < attrCount; ++i) {
			a = getAttribute(i);

			if ((state == FndRecordState.REMOVED_RECORD && !a.isCompound()) || (parentKey != null && parentKey.contains(a)))
				continue;
			a.validate(abort);
		}
	}

	public final void validateMandatory() throws ValidationException {
		validateMandatory(true);
	}

	public final void validateMandatory(boolean abort) throws ValidationException {

		FndRecordState state = getState();

		if (state != FndRecordState.MODIFIED_RECORD && state != FndRecordState.NEW_RECORD) return;

		int attrCount = getAttributeCount();
		FndAttribute a;

		for (int i = 0; i < attrCount; ++i) {

			a = getAttribute(i);
			if (parentKey != null && parentKey.contains(a)) continue;
			a.validateMandatory(abort);
		}
	}

	public final void abortIfInvalid() throws ValidationException, ParseException {

		String msg = getFirstInvalidValueInfo();
		if (msg != null) {
			ValidationException err = new ValidationException(msg);
			err.setInvalidRecord(this);
			throw err;
		}
	}

	public final boolean isValid(){
		return getFirstInvalidValueInfo() == null;
	}

	/*
	 * Depth-first search for invalid attribute.
	 * If not found, _null_ is returned.
	 */
	private String getFirstInvalidValueInfo() {
		int attrCount = getAttributeCount();
		FndAttribute attr;

		for (int a = 0; a < attrCount; ++a) {
			attr = getAttribute(a);
			String info = attr.getInvalidValueInfo();
			if (info != null)
				return info;

			if (attr.exist() && !attr.isNull()) {

				if (attr.getType() == FndAttributeType.ARRAY) {
					FndAbstractArray arr = (FndAbstractArray)attr;
					for (int i = 0; i < arr.size(); ++i) {
						FndAbstractRecord elem = arr.getInternalRecords().get(i);
						info = elem.getFirstInvalidValueInfo();
						if (info != null) {
							return info;
						}
					}
				} else if (attr.getType() == FndAttributeType.AGGREGATE) {
					FndAbstractAggregate aggr = (FndAbstractAggregate)attr;
					FndAbstractRecord elem = aggr.internalGetRecord();
					if (elem != null) {
						info = elem.getFirstInvalidValueInfo();
						if (info != null)
							return info;
					}
				}
			}
		}

		return null;
	}

	final protected String getIdentity() {
		return identity;
	}

	final protected void setIdentity(String identity) {
		this.identity = identity;
	}

	public void setCondition(FndCondition cond) {
		FndCondition current = getCondition();

		if (current != null && records != null) records.remove(current);

		cond.setState(FndRecordState.QUERY_RECORD);

		addRecord(cond);
	}

	public final void addCondition(FndCondition cond, FndConditionOperator op) {

		FndCondition current = getCondition();

		if (current == null)
			setCondition(cond);

		else if (op == FndConditionOperator.AND)
			setCondition(current.and(cond));

		else if (op == FndConditionOperator.OR)
			setCondition(current.or(cond));
	}

	public final void addCondition(FndCondition cond) {
		addCondition(cond, FndConditionOperator.AND);
	}

	public FndCondition getCondition() {

		// If empty, check for condition nested as _COMPOUND, typically
		// created when parsing of query records.

		FndCondition cond = (FndCondition)getRecord("__COMPOUND");

		if (cond == null)
			cond = (FndSimpleCondition)getRecord("__SIMPLE");

		if (cond == null)
			cond = (FndDetailCondition)getRecord("__DETAIL");

		return cond;
	}

	private static void diff(FndAbstractRecord rec1, FndAbstractRecord rec2) {

		rec1.setState(FndRecordState.QUERY_RECORD, false);

		// Mark all first atributes to unmodifed

		int aSize = rec1.getAttributeCount();

		for (int i = 0; i < aSize; ++i)
			rec1.getAttribute(i).setDirty(false);

		// Diff each attribute

		int numAttrs = Math.min(rec1.getAttributeCount(), rec2.getAttributeCount());

		for (int i = 0; i < numAttrs; ++i) {

			FndAttribute rec1Attr = rec1.getAttribute(i);
			FndAttribute rec2Attr = rec2.getAttribute(i);

			if (rec2Attr.isSet()) {

				if (!rec2Attr.isCompound()) {

					if (!rec2Attr.isNull()) {

						if (!rec2Attr.internalGetValue().equals(rec1Attr.internalGetValue()))
							rec1Attr.internalSetValue(rec2Attr.internalGetValue());

					} else if (!rec1Attr.isNull())
						rec1Attr.setNull();

				} else if (rec2Attr.isVector()) {

					FndAbstractArray rec1Arr = (FndAbstractArray)rec1Attr;
					FndAbstractArray rec2Arr = (FndAbstractArray)rec2Attr;

					while (rec2Arr.size() > 0) {

						FndAbstractRecord r = rec2Arr.internalFirstElement();
						FndAbstractRecord found = rec1Arr.findRecord(r);

						if (found != null)
							diff(found, r);

						else {
							r.setState(FndRecordState.NEW_RECORD);
							rec1Arr.internalAdd(r);
						}

						rec2Arr.internalRemove(0);
					}

				} else {
					FndAbstractAggregate rec1Agg = (FndAbstractAggregate)rec1Attr;
					FndAbstractAggregate rec2Agg = (FndAbstractAggregate)rec2Attr;

					diff(rec1Agg.internalGetRecord(), rec2Agg.internalGetRecord());
				}
			}
		}
	}

	public final FndAbstractRecord diff(FndAbstractRecord rec) throws SystemException {

		try {
			FndAbstractRecord result = (FndAbstractRecord)clone();

			if (rec.meta == result.meta) {

				result.setState(FndRecordState.REMOVED_RECORD);
				diff(result, (FndAbstractRecord)rec.clone());

			} else
				result.setState(FndRecordState.QUERY_RECORD);

			return result;

		} catch (java.lang.CloneNotSupportedException e) {
			throw new SystemException(e, "RECDIFFCLONE:Could not diff record &1 and &2. Clone failed.", this.getName(), rec.getName());
		}
	}


	/* Compound Reference Functions */

	public final FndCompoundReference getPrimaryKey() {
		return primaryKey;
	}

	protected final void add(FndCompoundReference ref) {

		if (references == null)
			references = new ArrayList<FndCompoundReference>(1);

		references.add(ref);

		if (ref.getMeta().isPrimaryKey())
			primaryKey = ref;
	}

	protected final void add(FndCompoundReference ref, FndAttribute attr) {
		ref.add(attr);
	}

	public final int getCompoundReferenceCount() {
		return references == null ? 0 : references.size();
	}

	public final FndCompoundReference getCompoundReference(int index) {
		return references.get(index);
	}

	public final FndCompoundReference findCompoundReference(FndCompoundReferenceMeta meta) {

		int count = getCompoundReferenceCount();
		FndCompoundReference ref;

		for (int i= 0; i < count; ++i) {
			ref = getCompoundReference(i);

			if (ref.getMeta().match(meta))
				return ref;
		}

		return null;
	}

	protected final FndCompoundReference findCompoundReference(String name) {

		int c,count = references.size();
		FndCompoundReference ref;

		for (c = 0; c < count; ++c) {

			ref = getCompoundReference(c);

			if (ref.getName().equals(name))
				return ref;
		}

		return null;
	}

	/**
	 * Returns the number of attributes in this abstract record.
	 */
	public final int getAttributeCount() {
		return attributes.size();
	}

	/**
	 * Returns the number of detail attributes in this abstract record.
	 */
	protected final int getDetailCount() {
		int numDetails = 0;

		for (int i = 0; i < attributes.size(); i++)
			if (attributes.get(i).isCompound()) numDetails++;

		return numDetails;
	}
	/**
	 * Returns the attribute at the specified position.
	 */
	public final FndAttribute getAttribute(int index) {
		return attributes.get(index);
	}


	public final FndRecordMeta getMeta() {
		return meta;
	}

	/**
	 * Returns true if this record or subobject holds persistence state.
	 */
	public final boolean isPersistent() {
		return meta != null && meta.isPersistent();
	}

////////////////////////////////////////////////////////////////////////////////
//
//  Compound Attribute sets
//
////////////////////////////////////////////////////////////////////////////////



	private static final Object PERSISTENT = new Object();

	private FndCompoundAttribute.Iterator persistentDetails(final Object attributeSet) {

		return new FndCompoundAttribute.Iterator() {

			int count = attributes.size();
			int pos = 0;

			private void skip() {

				while (pos < count) {

					FndAttribute attr = attributes.get(pos);
					if (attr.isCompound()) {

						FndCompoundAttribute detail = (FndCompoundAttribute)attr;

						if (detail.hasPersistentParts() &&
							(attributeSet == PERSISTENT ||
							 attributeSet == PERSISTENT_CASCADE_DELETE && detail.cascadeDelete() ||
							 attributeSet == PERSISTENT_DEPENDENT && detail.containsDependentDetails() ||
							 attributeSet == PERSISTENT_INDEPENDENT && !detail.containsDependentDetails())) {

							return;
						}
					}

					++pos;
				}
			}

			public boolean hasNext() {
				skip();
				return pos < count;
			}

			public FndCompoundAttribute next() {
				skip();
				return (FndCompoundAttribute)attributes.get(pos++);
			}
		};
	}

	private static final Object PERSISTENT_DEPENDENT = new Object();
	private static final Object PERSISTENT_INDEPENDENT = new Object();


	/**
	 * Returns an iterator seeking attributes maintaining dependent detail relations.
	 */
    public final FndCompoundAttribute.Iterator persistentDependentDetails() {
        return persistentDetails(PERSISTENT_DEPENDENT);
    }

	/**
	 * Returns an iterator seeking attributes maintaining independent detail relations.
	 */
    public final FndCompoundAttribute.Iterator persistentIndependentDetails() {
        return persistentDetails(PERSISTENT_INDEPENDENT);
    }

	/**
	 * Returns an iterator seeking all persistent attributes.
	 */
    public final FndCompoundAttribute.Iterator persistentDetails() {
        return persistentDetails(PERSISTENT);
    }




	private static final Object PERSISTENT_CASCADE_DELETE = new Object();

	/**
	 * Returns an iterator seeking persistent detail attributes which are marked with cascade delete.
	 */
    public final FndCompoundAttribute.Iterator persistentCascadeDeleteDetails() {
        return persistentDetails(PERSISTENT_CASCADE_DELETE);
    }





	private static final Object ALL = new Object();
	private static final Object DETAILS = new Object();
	private static final Object KEYS = new Object();

	private FndAttribute.Iterator attributeIterator(final Object attributeSet) {

		return new FndAttribute.Iterator() {

			int pos = 0;
			private List list = attributes;
			int count = list.size();

			private void skip() {

				while (pos < count) {

					FndAttribute attr = (FndAttribute)list.get(pos);

					if ((attributeSet == ALL) ||
						(attributeSet == DETAILS && attr.isCompound()) ||
						(attributeSet == KEYS && attr.isKey()))

						return;

					++pos;
				}
			}

			public boolean hasNext() {
				skip();
				return pos < count;
			}

			public FndAttribute next() {
				skip();
				return (FndAttribute)list.get(pos++);
			}
		};
	}

	/**
	 * Returns an iterator seeking all attributes.
     *
     */
	public final FndAttribute.Iterator attributes() {
		return attributeIterator(ALL);
	}

	/**
	 * Returns an iterator seeking detail attributes.
	 */
	public final FndAttribute.Iterator details() {
		return attributeIterator(DETAILS);
	}

	/**
	 * Returns an iterator seeking key attributes.
	 */
	public final FndAttribute.Iterator keys() {
		return attributeIterator(KEYS);
	}


////////////////////////////////////////////////////////////////////////////////

	public static final class Iterator {

		private final int count;
		private final List list;
		private int index = 0;

		protected Iterator(List list) {
			this.list = list;
			count = list.size();
		}

		public boolean hasNext() {
			return index < count;
		}

		public FndAbstractRecord next() {
			return (FndAbstractRecord)list.get(index++);
		}
	}

	public final Iterator records() {
		if (records == null)
			records = new ArrayList<FndAbstractRecord>(0);
		return new Iterator(records);
	}

	static ChangedValueMode getChangedValueMode(FndAbstractRecord rec, FndContext ctx) {
		if (ctx.getSerializationTarget() == FndRecordFormat.SERVER)
			return SERIALIZE_CHANGED_VALUE;
		else if (rec != null && rec.identity != null && ctx.getSerializationMode().equals("DIFF"))
			return SERIALIZE_UNCHANGED_VALUE;
		else
			return IGNORE_CHANGED_VALUE;
	}

	static final ChangedValueMode SERIALIZE_CHANGED_VALUE = new ChangedValueMode("SERIALIZE_CHANGED_VALUE");

	static final ChangedValueMode SERIALIZE_UNCHANGED_VALUE = new ChangedValueMode("SERIALIZE_UNCHANGED_VALUE");

	static final ChangedValueMode IGNORE_CHANGED_VALUE = new ChangedValueMode("IGNORE_CHANGED_VALUE");

	public static final class ChangedValueMode {

		private String name;

		private ChangedValueMode(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}
}
