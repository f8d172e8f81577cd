/*
 * Describes one operation as a record view named OPERATION in the META_CACHE metadata, holding
 * only a name; OperationArray collects these inside each Handler.
 */
package ifs.fnd.sf.j2ee.meta;

import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAlpha;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndView;

public class Operation extends FndView
{
    private static final FndRecordMeta    viewMeta  = new FndRecordMeta("META_CACHE",
                                                                        "OPERATION");
    private static final FndAttributeMeta nameMeta  = new FndAttributeMeta(viewMeta,
                                                                           "NAME",
                                                                           null,
                                                                           0,
                                                                           100);

    public final FndAlpha                 name      = new FndAlpha(nameMeta);


    public Operation()
    {
        // The attribute is registered after the superclass call; field initializers have already
        // run, so name is non-null here.
        super(viewMeta);
        add(name);
    }

    @Override
    public FndAbstractRecord newInstance()
    {
        // Returns a new, empty Operation built through the constructor, so it carries the name
        // attribute like this one.
        return new Operation();
    }

    public void assign(Operation from) throws SystemException
    {
        super.assign(from);
    }

}
