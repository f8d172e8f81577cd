package ifs.fnd.sf.storage;

import ifs.fnd.base.IfsException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAdvancedQueryView;
import ifs.fnd.record.FndQueryRecord;

/**
 * Extends FndEntityHandler, so beforeCall does not check activity grants for these operations.
 */
public class FndAdvancedQueryHandler extends FndEntityHandler {
    /**
     * Create, query, and close/dispose the resultset at the server.
     * Returns the result as FndArray
     */
    public final FndAbstractArray query(FndQueryRecord condition) throws IfsException {
        // Every operation wraps its work in beforeCall/afterCall with try/finally, so filters and
        // the call stack unwind even on exceptions.
        beforeCall("query");
        try {
            // Create the empty result FndArray
            final FndAbstractArray array = condition.condition.getRecord().newArrayInstance();
            // Hand it over to FndEntityHandler to populate it with data
            super.query(condition, array);
            // now return the populated array
            return array;
        } finally {
            afterCall();
        }
    }

    public FndAdvancedQueryView get(FndAdvancedQueryView inRecord) throws IfsException {
        beforeCall("get");
        try {
            return (FndAdvancedQueryView) super.get(inRecord);
        } finally {
            afterCall();
        }
    }

    public FndAdvancedQueryView populate(FndAdvancedQueryView inRecord) throws IfsException {
        beforeCall("Populate");
        try {
            return (FndAdvancedQueryView) super.populate(inRecord);
        } finally {
            afterCall();
        }
    }

    public boolean exist(FndAdvancedQueryView inRecord) throws IfsException {
        beforeCall("exist");
        try {
            return super.exist(inRecord);
        } finally {
            afterCall();
        }
    }
}
