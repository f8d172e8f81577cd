package ifs.fnd.record.serialization;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndRecord;

/**
 * The FndSerializationUtil class contains static helper methods for parsing and formatting buffers and XML documents.
 * It delegates the functionality to FndBufferUtil or FndXmlUtil depending on the current external body type
 * in the context.
 */
public final class FndSerializationUtil
{
   /**
    * Only static helpers, so no instances are made.
    */
   private FndSerializationUtil()
   {
   }

   /**
    * Parse an entire record or a set in the buffer or XML (depending on the current body type) together with all child tables.
    * An exception of 'IfsException' type is thrown in the case of parse errors (including unexpected elements).
    */
   public static void parseRecord(byte bufOrXml[], FndAbstractRecord rec) throws IfsException
   {
      // The body type is read from the current context on every call. Only BODY_TYPE_XML selects
      // XML; any other value falls through to the buffer format.
      if (FndContext.getCurrentExternalBodyType() == FndSerializeConstants.BODY_TYPE_XML)
         FndXmlUtil.parseRecord(bufOrXml, rec);
      else
         FndBufferUtil.parseRecord(bufOrXml, rec);
   }

   /**
    * Parse an entire record or a set in the buffer or XML (depending on the current body type) together with all child tables.
    * An exception of 'IfsException' type is thrown in the case of parse errors (including unexpected elements).
    */
   public static void parseRecord(String bufferText, FndAbstractRecord rec) throws IfsException
   {
      // The text is turned into bytes by FndBufferUtil even when the current body type is XML.
      parseRecord(FndBufferUtil.toByteArray(bufferText), rec);
   }

   /**
    * Format an entire record or a set in the buffer or XML (depends on the current body type) including all child tables.
    */
   public static byte[] formatRecord(FndAbstractRecord rec) throws IfsException
   {
      if (FndContext.getCurrentExternalBodyType() == FndSerializeConstants.BODY_TYPE_XML)
         return FndXmlUtil.formatRecord(rec);
      else
         return FndBufferUtil.formatRecord(rec);
   }

   /**
    * Parse an entire record or a set in the buffer or XML (depending on the current body type) together with all child tables.
    * An exception of 'IfsException' type is thrown in the case of parse errors (including unexpected elements).
    */
   public static void parseRecord(byte bufOrXml[], FndAbstractRecord rec, FndAbstractRecord outRec) throws IfsException
   {
      // In XML mode outRec is ignored and only rec is filled. The buffer parser gets both records.
      if (FndContext.getCurrentExternalBodyType() == FndSerializeConstants.BODY_TYPE_XML)
         FndXmlUtil.parseRecord(bufOrXml, rec);
      else
         FndBufferUtil.parseRecord(bufOrXml, rec, outRec);
   }

   /**
    * Parse an entire record or a set in the buffer or XML (depending on the current body type) together with all child tables.
    * An exception of 'IfsException' type is thrown in the case of parse errors (including unexpected elements).
    */
   public static void parseRecord(String bufferText, FndAbstractRecord rec, FndAbstractRecord outRec) throws IfsException
   {
      parseRecord(FndBufferUtil.toByteArray(bufferText), rec, outRec);
   }

   /**
    * Format an entire record or a set in the buffer or XML (depends on the current body type) including all child tables.
    */
   public static byte[] formatRecord(FndAbstractRecord rec, FndAbstractRecord outRec) throws IfsException
   {
      // In XML mode only outRec is formatted and rec is ignored. In buffer mode both records go to
      // the buffer formatter.
      if (FndContext.getCurrentExternalBodyType() == FndSerializeConstants.BODY_TYPE_XML)
         return FndXmlUtil.formatRecord(outRec);
      else
         return FndBufferUtil.formatRecord(rec, outRec);
   }

   /**
    * Transform a buffer into an XML document.
    */
   public static byte[] bufferToXml(byte buffer[]) throws ParseException
   {
      // This ignores the context body type: the input is always parsed as a buffer into a fresh
      // FndRecord and then formatted as XML.
      FndRecord rec = new FndRecord();
      FndBufferUtil.parseRecord(buffer, rec);
      return FndXmlUtil.formatRecord(rec);
   }

   /**
    * Transform an XML document into a buffer.
    */
   public static byte[] xmlToBuffer(byte xml[]) throws ParseException, SystemException
   {
      // This is the reverse of bufferToXml and also ignores the context body type.
      FndRecord rec = new FndRecord();
      FndXmlUtil.parseRecord(xml, rec, true);
      return FndBufferUtil.formatRecord(rec);
   }
}
