/*
 * General-purpose record with a settable name, convenience methods that add typed attributes built
 * from a name and an initial value (optionally with a state), and access to values by position or
 * by name. The non-stream constructors reset the state to null, while the stream constructors do
 * not.
 */
package ifs.fnd.record;

import ifs.fnd.base.ApplicationException;
import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.serialization.FndTokenReader;

import java.io.Serializable;
import java.util.Date;

public class FndRecord extends FndAbstractRecord implements Serializable {
    private String name = null;

    /**
     * Returns the name given through setName, which is null until it is set.
     */
    @Override
    String getRecordName() {
        return name;
    }

    public FndRecord() {
        setState(null);
    }

    public FndRecord(FndRecordMeta meta) {
        super(meta);
        setState(null);
    }

    public FndRecord(String metadata) {
        super(metadata);
        setState(null);
    }

    public FndRecord(FndTokenReader stream) throws ParseException {
        super(stream);
    }

    public FndRecord(FndRecordMeta meta, FndTokenReader stream) throws ParseException {
        super(meta, stream);
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    /**
     * A copy keeps the record meta when there is one.
     */
    @Override
    public FndAbstractRecord newInstance() {
        if (meta != null)
            return new FndRecord(meta);
        else
            return new FndRecord();
    }

    @Override
    public FndAbstractArray newArrayInstance() {
        return new FndArray();
    }

    /**
     * Each add overload wraps the value in the matching attribute type and names it through a meta
     * derived from this record's meta; long values become FndInteger and double values become
     * FndNumber.
     */
    public boolean add(String name, String initialValue) {
        return add(new FndText(new FndAttributeMeta(meta, name), initialValue));
    }

    public boolean add(String name, boolean initialValue) {
        return add(new FndBoolean(new FndAttributeMeta(meta, name), Boolean.valueOf(initialValue)));
    }

    public boolean add(String name, Date initialValue) {
        return add(new FndDate(new FndAttributeMeta(meta, name), initialValue));
    }

    public boolean add(String name, long initialValue) {
        return add(new FndInteger(new FndAttributeMeta(meta, name), Long.valueOf(initialValue)));
    }

    public boolean add(String name, double initialValue) {
        return add(new FndNumber(new FndAttributeMeta(meta, name), Double.valueOf(initialValue)));
    }

    public boolean add(String name, String initialValue, String state) {
        FndText attribute = new FndText(new FndAttributeMeta(meta, name), initialValue);
        attribute.setState(state);
        return add(attribute);
    }

    /**
     * Copies another attribute's value under a new name: arrays are cloned, and any other type
     * gets a fresh attribute of the same type, after which the raw value and the state are set.
     */
    public boolean add(String name, FndAttribute attr, String state) {
        FndAttribute attribute = null;
        if (attr instanceof FndAbstractArray) {
            try {
                // The name argument is used only on the non-array branch; a clone failure is
                // rethrown unchecked.
                attribute = (FndAttribute)attr.clone();
            } catch (CloneNotSupportedException e) {
                throw new IfsRuntimeException(e, "RECADDATTRCLONE:Attribute cloning not supported");
            }
        } else {
            attribute = FndAbstractRecord.newFndAttribute(attr.getType(), name);
        }
        attribute.internalSetValue(attr.internalGetValue());
        attribute.setState(state);
        return add(attribute);
    }

    public boolean add(String name, boolean initialValue, String state) {
        FndBoolean attribute = new FndBoolean(new FndAttributeMeta(meta, name), Boolean.valueOf(initialValue));
        attribute.setState(state);
        return add(attribute);
    }

    public boolean add(String name, Date initialValue, String state) {
        FndDate attribute = new FndDate(new FndAttributeMeta(meta, name), initialValue);
        attribute.setState(state);
        return add(attribute);
    }

    public boolean add(String name, long initialValue, String state) {
        FndInteger attribute = new FndInteger(new FndAttributeMeta(meta, name), Long.valueOf(initialValue));
        attribute.setState(state);
        return add(attribute);
    }

    public boolean add(String name, double initialValue, String state) {
        FndNumber attribute = new FndNumber(new FndAttributeMeta(meta, name), Double.valueOf(initialValue));
        attribute.setState(state);
        return add(attribute);
    }

    public boolean add(String name, byte[] initialValue, String state) throws ApplicationException {
        FndBinary attribute = new FndBinary(new FndAttributeMeta(meta, name));
        // setValue declares ApplicationException, so this overload passes it on.
        attribute.setValue(initialValue);
        attribute.setState(state);
        return add(attribute);
    }

    public void setAttributeValue(String name, Object value) {
        int attrCount = getAttributeCount();
        // Scans linearly by name and sets only the first match; an unknown name changes nothing
        // and gives no signal.
        for (int i = 0; i < attrCount; i++) {
            FndAttribute attribute = getAttribute(i);
            if (attribute.getName().equals(name)) {
                attribute.internalSetValue(value);
                break;
            }
        }
    }

    public boolean setAttributeValue(int pos, Object value) {
        // Returns false instead of failing when pos is at or past the attribute count.
        if (pos < getAttributeCount()) {
            FndAttribute attribute = getAttribute(pos);
            attribute.internalSetValue(value);
            return true;
        }
        return false;
    }

    public Object getAttributeValue(String name) {
        return super.getAttributeValue(name);
    }

    public Object getAttributeValue(int pos) {
        return super.getAttributeValue(pos);
    }

    public void assign(FndRecord from) throws SystemException {
        replaceAllContent(from);
    }
}
