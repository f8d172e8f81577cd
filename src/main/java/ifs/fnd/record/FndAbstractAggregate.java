/*
 * Attribute whose value is a single record, created lazily from the subclass's template record and
 * kept connected to this attribute through connectElement. internalGetRecord is the central
 * accessor. When no value is held it installs the template and marks the aggregate non-existent,
 * so a record created only for reading does not count as data. Token serialization frames the
 * record between a start and an end control character, and parseBuffer reads the same framing
 * back. Assign, copy and clone duplicate the record and reconnect the copy to its new owner.
 */
package ifs.fnd.record;

import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.serialization.FndAttributeXmlFormatter;
import ifs.fnd.record.serialization.FndTokenReader;
import ifs.fnd.record.serialization.FndTokenWriter;
import ifs.fnd.record.serialization.FndXmlElementAttributeList;
import ifs.fnd.record.serialization.FndXmlSerializer;

/**
 * The abstract class of which aggregate type attributes are derived.
 */
public abstract class FndAbstractAggregate extends FndCompoundAttribute implements Cloneable
{
    public FndAbstractAggregate()
    {
        super(FndAttributeType.AGGREGATE);
    }

    public FndAbstractAggregate(String name)
    {
        super(FndAttributeType.AGGREGATE, name);
    }
    
    
    /**
     *  Constructor for FndAbstractAggregate.
     *  @param meta    Meta information about this attribute.
     */    
    public FndAbstractAggregate(FndAttributeMeta meta)
    {
        super(meta);
        // Unlike the other constructors, which pass the aggregate type to super, this one sets it
        // after the meta constructor has run.
        setType(FndAttributeType.AGGREGATE);
    }
    
    /**
     *  Constructor for FndAbstractAggregate.
     *  @param  meta                 Meta information about this attribute.
     *  @param  parentRef Reference to parent key in parent record.
     */    
    public FndAbstractAggregate(FndAttributeMeta meta, FndCompoundReference parentRef)
    {
        super(meta, parentRef, FndAttributeType.AGGREGATE);
    }

    /**
     * Gets the template record for this aggregate.
     */
    protected abstract FndAbstractRecord getTemplateRecord();
    
    /**
     * Returns false here; subclasses can override it.
     */
    public boolean customQuery()
    {
        return false;
    }
    
    /**
     * Stores the record even when it is null, but connects it only when it is non-null.
     */
    protected final void internalSetRecord(FndAbstractRecord rec)
    {
        internalSetValue(rec);
        if (rec != null)
        {
            connectElement(rec);
        }
    }

    /**
     * internalGetValue is checked first, so a missing record is not created from the template just
     * to be given a state.
     */
    protected final void markStateRecursively(FndRecordState state)
    {
        if (internalGetValue() != null)
        {
            FndAbstractRecord record = internalGetRecord();
            if (record != null)
            {
                record.setState(state);
            }
        }
    }

    /**
     * As in markStateRecursively, the record is marked only if one is already held, before this
     * attribute itself is marked non-existent.
     */
    public final void setNonExistent()
    {
        if (internalGetValue() != null)
        {
            FndAbstractRecord r = internalGetRecord();
            if (r != null) r.setNonExistent();
        }
        super.setNonExistent(); 
    }

    /**
     * value is assigned before setNonExistent because setNonExistent calls back into this method;
     * with value already set, that call returns the record instead of recursing. Returns null when
     * both the value and the template are null.
     */
    protected final FndAbstractRecord internalGetRecord()
    {
        FndAbstractRecord r = (FndAbstractRecord) internalGetValue();
        if (r == null)
        {
            r = getTemplateRecord();
            if (r != null)
            {
                value = r;
                connectElement(r);
                setNonExistent();
            }
        }
        return r;
    }

    /**
     * When releaseMemory is true the value is dropped after writing, so a later read refills it
     * from the template.
     */
    protected final void formatValue(FndTokenWriter stream, boolean releaseMemory) throws ParseException
    {
        stream.write('\u001b'); // mark start aggregate record item
        internalGetRecord().formatItem(stream);
        stream.write('\u001a'); // mark end aggregate record
        if (releaseMemory) value = null;
    }

    /**
     * Two characters for the start and end markers written by formatValue, plus the record's own
     * item size; an item of 40 gives 42.
     */
    int serializedValueSize(FndAbstractRecord.ChangedValueMode changedValueMode)
    {
        int size=2;
        size+=internalGetRecord().serializedItemSize(changedValueMode);
        return size;
    }

    /**
     * A leading start marker is skipped, then records are read until the end marker. Each record
     * is a fresh instance of the template, or an FndRecord named NONAME when there is none. It is
     * put in QUERY_RECORD state, connected, parsed, and stored as the value, and the attribute is
     * marked set and existent. If several records appear before the end marker, only the last one
     * remains.
     */
    protected final void parseBuffer(FndTokenReader stream) throws ParseException
    {
        String name = null;
        char ch = stream.getDelimiter();
        if (ch == '\u001b') ch = stream.getDelimiter();
        while (ch != '\u001a')
        {
            FndAbstractRecord record = internalGetRecord();
            if (ch == '\u0018') name = stream.getToken();
            if (record != null)
            {
                record = (FndAbstractRecord) record.newInstance();
            }
            else
            {
                record = new FndRecord("NONAME");
            }
            record.setState(FndRecordState.QUERY_RECORD);
            connectElement(record);
            record.parse(stream);
            value = record;
            set();
            setExistent();
            ch = stream.getDelimiter();
        }
    }

    protected final void formatAttributeToXml(FndXmlSerializer s, FndAttribute customAttr, FndAttributeXmlFormatter customFormatter) throws ParseException
    {
        // Nothing is written for a non-existent aggregate.
        if (!exist()) return;

        FndXmlElementAttributeList attributes = new FndXmlElementAttributeList();
        // The datatype, dirty and exclude markers are added only when the matching serializer
        // flags are set.
        if(s.isFlagSet(FndXmlSerializer.FLAG_DATATYPE_INFO))
            attributes.add("ifsrecord:datatype", meta.getType().getName());

        if(isDirty() && s.isFlagSet(FndXmlSerializer.FLAG_DIRTY_INFO))
            attributes.add("ifsrecord:dirty", "true");

        if(isExcluded() && s.isFlagSet(FndXmlSerializer.FLAG_EXCLUDE_INFO))
            attributes.add("ifsrecord:exclude", "1");

        String name=getName();

        // A null aggregate becomes an empty element marked xsi:nil.
        if (isNull())
        {
            attributes.add("xsi:nil", "1");
            s.addElement(name, attributes);
            s.newLine();
        }
        else
        {
            s.startElement(name, attributes);
            s.newLine();
            // The nested record is formatted with null root and formatter, so the custom arguments
            // of this method are not passed down.
            internalGetRecord().formatToXml(s, null, null);
            s.endElement(name);
            s.newLine();

            // Dropping the value here means a later internalGetRecord falls back to the template.
            if(s.destroyFormattedRecords())
            {
                value = null;
            }

        }
    }

    protected final void formatValueToXml(FndXmlSerializer s) throws ParseException
    {
        //This method is not used since this type of attribute always handles its own XML formatting.
    }

    /**
     * A source that is not an aggregate raises SystemException. Only an existing, non-null source
     * is cloned into this aggregate; otherwise this aggregate is left unchanged. A clone failure
     * is wrapped in SystemException.
     */
    protected final void assign(FndAttribute from) throws SystemException
    {
        if (!(from instanceof FndAbstractAggregate))
        {
            throw new SystemException("AGGASSIGN:Could not assign &1 to &2 since &1 is not an aggregate.", from.getName(), getName());
        }
        try
        {
            FndAbstractAggregate agg = (FndAbstractAggregate) from;
            if (from.exist() && !from.isNull())
            {
                internalSetRecord((FndAbstractRecord) agg.internalGetRecord().clone());
            }

        }
        catch (CloneNotSupportedException e)
        {
            throw new SystemException(e, "AGGASSIGNCLONE:Could not assign &1 to &2.", from.getName(), getName());
        }
    }

    /**
     * After the base copy, the target's record is connected to the target. A view of a different
     * class than the target's template is transformed into the template, and the template then
     * replaces it, so the target holds its declared record type.
     */
    protected final void copy(FndAttribute target, boolean cloning) throws CloneNotSupportedException, SystemException
    {
        super.copy(target, cloning);
        FndAbstractAggregate targetAggregate = (FndAbstractAggregate) target;
        if (!isNull())
        {
            FndAbstractRecord r = targetAggregate.internalGetRecord();
            if (r instanceof FndView)
            {
                FndAbstractRecord template = targetAggregate.getTemplateRecord();
                if ((template != null) && (!template.getClass().isInstance(r)))
                {
                    // The record is a different type than it should be. Transform it into the correct type.
                    ((FndView) r).transformView((FndView) template);
                    targetAggregate.internalSetRecord(template);
                    targetAggregate.connectElement(template);
                }
                else
                {
                    targetAggregate.connectElement(r);
                }
            }
            else
            {
                targetAggregate.connectElement(r);
            }
        }
    }

    /**
     * A clone of the record, or null for a null aggregate.
     */
    protected final Object cloneValue() throws CloneNotSupportedException
    {
        if (!isNull())
        {
            return internalGetRecord().clone();
        }
        return null;
    }

    /**
     * The record held by the clone is connected to the cloned aggregate, not the original.
     */
    public final Object clone() throws CloneNotSupportedException
    {
        FndAbstractAggregate aggregate = (FndAbstractAggregate) super.clone();
        if (!isNull())
        {
            FndAbstractRecord record = aggregate.internalGetRecord();
            if (record != null)
            {
                aggregate.connectElement(record);
            }
        }
        return aggregate;
    }

    protected abstract FndAttribute newAttribute(FndAttributeMeta meta); 
    
}
