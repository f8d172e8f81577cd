package ifs.fnd.record;

import ifs.fnd.base.ParseException;
import ifs.fnd.record.serialization.FndTokenReader;
import ifs.fnd.record.serialization.FndTokenWriter;

/** 
 * Keeps single compound values in a view.
 * The value must be either null, a view, or an array.
 */
public class FndCompoundItem extends FndAttribute
{
    /** Creates a new compound item */
    public FndCompoundItem(FndAttributeMeta meta)
    {
        super(meta);
    }

    public void setRecord(FndAbstractRecord rec)
    {
        internalSetValue(rec);

        if (rec instanceof FndCondition)
        {
            ((FndCondition)rec).setOwner(getParentRecord());
        }
    }

    public FndAbstractRecord getRecord()
    {
        return(FndAbstractRecord)internalGetValue();
    }

    public void formatValue(FndTokenWriter stream, boolean releaseMemory) throws ParseException
    {
        getRecord().formatBuffer(stream);
        if (releaseMemory) value = null;
    }

    int serializedValueSize(FndAbstractRecord.ChangedValueMode changedValueMode)
    {
        return (getRecord().serializedBufferSize(changedValueMode));
    }

    public void format(FndTokenWriter stream, FndAbstractRecord.ChangedValueMode mode, boolean releaseMemory) throws ParseException
    {
        String name;
        if ((name = getName()) != null)
        {
            stream.write('\u0018');
            stream.write(name);
        }

        FndAbstractRecord record;
        if ((record = getRecord()) != null)
        {
            String type;
            if ((type = record.getType()) != null)
            {
                stream.write('\u0017');
                String pkg = record.getMetaPackage();
                if (pkg != null)
                    stream.write(pkg + "." + type);
                else
                    stream.write(type);
            }

            FndRecordState state;
            if ((state = record.getState()) != null)
            {
                stream.write('\u0016');
                stream.write(state.toString());
            }
        }

        if (isNull())
        {
            stream.write('\u0014');
        }
        else
        {
            formatValue(stream, releaseMemory);
        }
    }

    int serializedSize(FndAbstractRecord.ChangedValueMode changedValueMode)
    {
        int size = 0;
        String name = getName();

        if (name != null)
        {
            size += name.length() + 1;
        }

        FndAbstractRecord r = getRecord();
        if (r != null)
        {
            String type = r.getType();
            if (type != null)
            {
                size++;
                String pkg = r.getMetaPackage();
                if (pkg != null)
                {
                    size += pkg.length() + 1 + type.length();
                }
                else
                {
                    size += type.length();
                }
            }

            FndRecordState state = r.getState();
            if (state != null)
            {
                size += state.toString().length() + 1;
            }
        }

        if (isNull())
        {
            size++;
        }
        else
        {
            size += serializedValueSize(changedValueMode) + 1;
        }

        return size;
    }

    public void parse(FndTokenReader stream) throws ParseException
    {
        String type = null;
        String name = null;
        String pkg = null;

        setExistent();

        char ch = stream.getDelimiter();
        if (ch == '\u0018')
        {
            name = stream.getToken();
            setName(name);
            ch = stream.getDelimiter();
        }

        if (ch == '\u0017')
        {
            type = stream.getToken();
            ch = stream.getDelimiter();

            int dot = type.lastIndexOf('.');
            if (dot > 0)
            {
                pkg = type.substring(0, dot);
                type = type.substring(dot + 1);
            }

            if (pkg == null && getMeta() != null &&
                getMeta().getRecordMeta() != null)
            {
                pkg = getMeta().getRecordMeta().getPackage();
            }

        }

        FndView view = null;

        if ("__COMPOUND".equals(type))
        {
            view = new FndCondition();
        }
        else if ("__SIMPLE".equals(type))
        {
            view = new FndSimpleCondition();
        }
        else if ("__DETAIL".equals(type))
        {
            view = new FndDetailCondition();
        }
        else
        {
            FndAbstractRecord parent = getParentRecord();
            if (parent instanceof FndDetailCondition)
            {
                FndDetailCondition parentCondition = (FndDetailCondition)parent;
                String containerName = parentCondition.container.getValue();
                FndAbstractRecord owner = parentCondition.findOwnerRecord();
                FndAttribute attr = owner.getAttribute(containerName);
                if (attr instanceof FndAbstractArray)
                {
                    view = (FndView)((FndAbstractArray)attr).newRecord();
                }
                else if (attr instanceof FndAbstractAggregate)
                {
                    view = (FndView)((FndAbstractAggregate)attr).getTemplateRecord();
                }
                else
                    throw new ParseException("COMPITEMTYPE: Invalid type [&1] of container attribute [&2] in serialized compound item.",
                                             attr == null ? "null" : attr.getClass().getName(),
                                             containerName);

                parentCondition.initContainerMetaData((FndCompoundAttribute)attr);
            }
            else
                view = new FndView(new FndRecordMeta(pkg, type));
        }

        if (ch == '\u0016')
        {
            FndRecordState recState = FndRecordState.parseString(stream.getToken());
            view.setState(recState);
            ch = stream.getDelimiter();
        }
        else view.setState(null);

        if (ch == '\u000e')
        {
            view.setIdentity(stream.getToken());
            ch = stream.getDelimiter();
        }

        if (view instanceof FndCondition)
        {
            ((FndCondition)view).setOwner(getParentRecord());
        }

        view.parseBuffer(stream);
        value = view;
    }

    public Object getValue()
    {
        return value;
    }

    protected Object cloneValue() throws CloneNotSupportedException
    {
        if (!isNull())
        {
            return getRecord().clone();
        }
        else 
            return null;
    }

    protected FndAttribute newAttribute(FndAttributeMeta meta)
    {
        return(new FndCompoundItem(meta));
    }
}
