package ifs.fnd.record.serialization;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndQueryRecord;

/**
 * Static entry point that picks the wire format from the current context. External body type 1
 * uses the XML utilities; every other value uses the buffer utilities.
 */
public final class FndRecordFormat {
    
    /**
     * The private constructor means REQUEST and RESPONSE are the only instances, so comparing by
     * identity is enough.
     */
    public static final class Direction {
        private String name;

        private Direction(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    public static final Direction REQUEST = new Direction("REQUEST");
    public static final Direction RESPONSE = new Direction("RESPONSE");

    public static final class SerializationTarget {
        private String name;

        private SerializationTarget(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return this.name;
        }

    }
    public static final SerializationTarget SERVER = new SerializationTarget("SERVER");
    public static final SerializationTarget CLIENT = new SerializationTarget("CLIENT");
    
    private FndRecordFormat() {
    }
        
    /**
     * Formats a FndRecord into a byte buffer.
     */
    public static byte[] formatRecord(FndAbstractRecord rec, Direction dir) throws IfsException {
        // External body type 1 is serialized as XML, any other type as a buffer
        if (FndContext.getCurrentExternalBodyType() == FndSerializeConstants.BODY_TYPE_XML) {
            return FndXmlUtil.formatRecord(rec, dir);
        } else {
            return FndBufferUtil.formatRecord(rec);
        }
    }
    
    /**
     * Parses a byte buffer into a FndRecord.
     */
    public static void parseRecord(byte[] buf, FndAbstractRecord rec, Direction dir) throws IfsException {
        if (FndContext.getCurrentExternalBodyType() == FndSerializeConstants.BODY_TYPE_XML) {
            // Unlike the XML array parser, the XML record parser is not given the direction.
            FndXmlUtil.parseRecord(buf, rec);
        } else {
            FndBufferUtil.parseRecord(buf, rec);
        }
    }

    /**
     * Formats a FndArray into a byte buffer.
     */
    public static byte[] formatArray(FndAbstractArray arr, Direction dir) throws IfsException {
        if (FndContext.getCurrentExternalBodyType() == FndSerializeConstants.BODY_TYPE_XML) {
            return FndXmlUtil.formatRecordArray(arr, true, null, dir);
        } else {
            return FndBufferUtil.formatRecordArray(arr);
        }
    }

    /**
     * Parses a byte buffer into a FndArray.
     */
    public static void parseArray(byte[] buf, FndAbstractArray arr, Direction dir) throws IfsException {
        if (FndContext.getCurrentExternalBodyType() == FndSerializeConstants.BODY_TYPE_XML) {
            FndXmlUtil.parseRecordArray(buf, arr, false, dir);
        } else {
            FndBufferUtil.parseRecordArray(buf, arr);
        }
    }

    /**
     * Formats a FndQueryRecord into a byte buffer.
     */
    public static byte[] formatQueryRecord(FndQueryRecord qrec, FndAbstractArray arr, Direction dir) throws IfsException {
        if (FndContext.getCurrentExternalBodyType() == FndSerializeConstants.BODY_TYPE_XML) {
            // In XML form only the result array is written. The query record is used only by the
            // buffer format.
            return FndXmlUtil.formatRecordArray(arr, true, null, dir);
        } else {
            return FndBufferUtil.formatQueryRecord(qrec, arr);
        }
    }
        
    /**
     * Formats a void result (0 result records).
     */
    public static byte[] formatVoid(Direction dir) throws IfsException {
        if (FndContext.getCurrentExternalBodyType() == FndSerializeConstants.BODY_TYPE_XML) {
            // An XML void result is an empty byte array, while the buffer format is handed a null
            // record.
            return new byte[0];
        } else {
            return FndBufferUtil.formatRecord(null);
        }
    }

}
