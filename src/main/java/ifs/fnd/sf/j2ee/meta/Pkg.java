/*
 * Describes one package as a record view named PACKAGE in the META_CACHE metadata, holding a name
 * and a HandlerArray of Handler records. It is the top of the package, handler and operation tree,
 * and PkgArray collects packages.
 */
package ifs.fnd.sf.j2ee.meta;

import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAlpha;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndView;

public class Pkg extends FndView
{
    private static final FndRecordMeta    viewMeta     = new FndRecordMeta("META_CACHE",
                                                                           "PACKAGE");
    private static final FndAttributeMeta nameMeta     = new FndAttributeMeta(viewMeta,
                                                                              "NAME",
                                                                              null,
                                                                              0,
                                                                              100);
    /**
     * The two-argument metadata describes the nested handlers array rather than a text value like
     * NAME.
     */
    private static final FndAttributeMeta handlersMeta = new FndAttributeMeta(viewMeta,
                                                                              "HANDLERS");

    public final FndAlpha                 name         = new FndAlpha(nameMeta);
    public final HandlerArray             handlers     = new HandlerArray(handlersMeta);


    public Pkg()
    {
        // add runs after the field initializers, so name and handlers already exist, and they are
        // registered in declaration order.
        super(viewMeta);
        add(name);
        add(handlers);
    }

    @Override
    public FndAbstractRecord newInstance()
    {
        return new Pkg();
    }

    public void assign(Pkg from) throws SystemException
    {
        super.assign(from);
    }

}
