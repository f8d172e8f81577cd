/*
 * Describes one handler as a record view named HANDLER in the META_CACHE metadata, holding a name,
 * a type and a nested list of Operation records. The static metadata objects are created once per
 * class and shared by every instance, while each Handler gets its own attribute objects. Pkg holds
 * Handlers through HandlerArray, so the metadata forms a tree of packages, then handlers, then
 * operations.
 */
package ifs.fnd.sf.j2ee.meta;

import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAlpha;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndView;

public class Handler extends FndView
{
    /**
     * Record metadata that all three attribute descriptors below share; the first constructor
     * argument of each FndAttributeMeta ties it to this view.
     */
    private static final FndRecordMeta       viewMeta       = new FndRecordMeta("META_CACHE",
                                                                                "HANDLER");
    private static final FndAttributeMeta    nameMeta       = new FndAttributeMeta(viewMeta,
                                                                                   "NAME",
                                                                                   null,
                                                                                   0,
                                                                                   100);
    private static final FndAttributeMeta    typeMeta       = new FndAttributeMeta(viewMeta,
                                                                                   "TYPE",
                                                                                   null,
                                                                                   0,
                                                                                   100);
    /**
     * Uses the two-argument constructor, unlike NAME and TYPE, because it describes the nested
     * operations array rather than a text value.
     */
    private static final FndAttributeMeta    operationsMeta = new FndAttributeMeta(viewMeta,
                                                                                   "OPERATIONS");

    public final FndAlpha                    name           = new FndAlpha(nameMeta);
    public final FndAlpha                    type           = new FndAlpha(typeMeta);
    public final OperationArray              operations     = new OperationArray(operationsMeta);


    public Handler()
    {
        // The view metadata goes to the superclass first, then the attributes are registered in
        // declaration order. Field initializers run right after the super call, so name, type and
        // operations are already built when add is called.
        super(viewMeta);
        add(name);
        add(type);
        add(operations);
    }

    @Override
    public FndAbstractRecord newInstance()
    {
        // Returns a new, empty Handler built through the constructor, so it carries the same three
        // registered attributes as this one.
        return new Handler();
    }

    public void assign(Handler from) throws SystemException
    {
        super.assign(from);
    }

}
