/*
 * Holds a byte-array attribute value and converts it between bytes, Base64 or hex text, XML, token
 * streams and SQL column values. Text parsing and printing go through setData and getDataAsString,
 * which pick Base64 when defaultEncoding equals ENCODING_B64 and hex otherwise, and
 * formatValueToXml makes the same choice. An empty array counts as null, so getLength and
 * toFndSqlValue treat zero-length data like a missing value. The isLongRaw flag picks the SQL type
 * and the column read method. An optional output stream manager makes setSqlValue hand the column
 * to that manager instead of storing the bytes.
 */
package ifs.fnd.record;

import ifs.fnd.base.ApplicationException;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.serialization.FndSerializeConstants;
import ifs.fnd.record.serialization.FndTokenWriter;
import ifs.fnd.record.serialization.FndUtil;
import ifs.fnd.record.serialization.FndXmlSerializer;

import java.io.IOException;

public class FndBinary extends FndAttribute implements Cloneable {

   // 2 = Base64, anything else = hex
   protected int defaultEncoding = FndSerializeConstants.ENCODING_B64;

   /**
    * Chooses LONGRAW over BINARY for the SQL type and makes setSqlValue read the column with
    * getLongRaw; newAttribute passes it on to the attributes it creates.
    */
   private boolean isLongRaw = false;

   /**
    * Transient, so neither stream manager survives Java serialization; copy and clone give the
    * same instances to the target.
    */
   private transient FndInputStreamManager inputMgr;
   private transient FndOutputStreamManager outputMgr;

   public FndBinary() {
      super(FndAttributeType.BINARY);
   }

   public FndBinary(String name) {
      super(FndAttributeType.BINARY, name);
   }

   protected FndBinary(String name, FndAttributeType type) {
      super(type, name);
   }

   public FndBinary(FndAttributeMeta meta) {
      super(meta);
      setType(FndAttributeType.BINARY);
   }

   protected FndBinary(FndAttributeMeta meta, FndAttributeType type) {
      super(meta);
      setType(type);
   }

   public FndBinary(String name, boolean isLongRaw) {
      super(FndAttributeType.BINARY, name);
      this.isLongRaw = isLongRaw;
   }

   public FndBinary(FndAttributeMeta meta, boolean isLongRaw) {
      super(meta);
      setType(FndAttributeType.BINARY);
      this.isLongRaw = isLongRaw;
   }

   @Override
   protected FndAttribute newAttribute(FndAttributeMeta meta) {
      // Carries isLongRaw over so a new attribute built from this one keeps the same SQL column
      // kind.
      return new FndBinary(meta, isLongRaw);
   }

   public void setInputStreamManager(FndInputStreamManager inputMgr) {
      this.inputMgr = inputMgr;
      // Setting an input stream manager also clears any in-memory bytes by marking the attribute
      // null.
      setNull();
   }

   public void setOutputStreamManager(FndOutputStreamManager outputMgr) {
      this.outputMgr = outputMgr;
   }

   public FndInputStreamManager getInputStreamManager() {
      return inputMgr;
   }

   public FndOutputStreamManager getOutputStreamManager() {
      return outputMgr;
   }

   public void setValue(byte[] data) throws ApplicationException {
      internalSetValue(data);
   }

   public void setValue(FndBinary attribute) throws ApplicationException {
      setValue(attribute.getValue());
   }

   public void assign(FndBinary from) throws ApplicationException, SystemException {
      super.assign(from);
   }

   public boolean isNull() {
      // super.isNull is checked first, so the cast runs only on a non-null value; an empty array,
      // for example new byte[0], also reports null.
      return super.isNull() || ((byte[]) internalGetValue()).length < 1;
   }

   public String toString() {
      if (value != null) {
         return getDataAsString(defaultEncoding);
      }

      return null;
   }

   public void parseString(String value) throws ParseException {
      // Null or empty text stores a null value but still marks the attribute existent and set.
      if (value == null || value.length() == 0) {
         this.value = null;
         setExistent();
         set();
         return;
      }

      setData(value, defaultEncoding);
   }

   void setBinaryValue(byte[] value) throws ParseException {
      this.value = value;
      setExistent();
      set();
   }

   public byte[] getValue() {
      return (byte[]) internalGetValue();
   }

   public byte[] getValue(byte[] defaultValue) {
      return isNull() ? defaultValue : getValue();
   }

   /**
    * An IOException from the encoder yields an empty string rather than an exception.
    */
   protected String getDataAsString(int encoding) {
      try {
         if (encoding == FndSerializeConstants.ENCODING_B64) {
            return FndUtil.toBase64Text(getValue());
         }
         else {
            return FndUtil.toHexText(getValue());
         }
      }
      catch (IOException e) {
         return "";
      }
   }

   public int getLength() {
      // byte array length should be equivalent to type byte size, so no sense to use
      // FndAttributeType
      if (!isNull()) {
         // Example: a three-byte value gives 3, while null or empty data gives -1.
         return getValue().length;
      }
      return -1;
   }

   public int getSize(){
	   return getLength();
   }
   
   /**
    * Decodes into the raw value field and then marks it existent and set; on a decode failure the
    * ParseException names the parent record, or an empty name when there is none, and this
    * attribute.
    */
   private void setData(String encData, int encoding) throws ParseException {
      try {
         if (encoding == FndSerializeConstants.ENCODING_B64) {
            value = FndUtil.fromBase64Text(encData);
         }
         else {
            value = FndUtil.fromHexText(encData);
         }

         setExistent();
         set();
      }
      catch (IOException ex) {
         throw new ParseException(ex, "IOEX: Error while parsing data '&1' for attribute &2.&3", ex.getMessage(),
               getParentRecord() == null ? "" : getParentRecord().getName(), getName());
      }
   }

   protected void formatValueToXml(FndXmlSerializer s) throws ParseException {
      if (defaultEncoding == FndSerializeConstants.ENCODING_B64) {
         s.appendBase64(getValue());
      }
      else {
         s.append(FndUtil.toHexText(getValue()));
      }

      // When the serializer destroys formatted records, the bytes are dropped after writing to
      // release memory.
      if (s.destroyFormattedRecords()) {
         value = null;
      }
   }

   protected FndSqlValue toFndSqlValue() {
      // isNull also covers an empty array, so zero-length data is sent as a typed SQL null.
      if (isNull()) {
         FndSqlValue val = new FndSqlValue(getName(), getSqlType());
         val.setNull();
         return val;
      }
      else {
         return new FndSqlValue(getName(), getValue(), isLongRaw);
      }
   }

   protected void setSqlValue(FndSqlData data, int colNr) throws IfsException {
      // With an output manager, the column goes to its stream and the in-memory value is left
      // alone unless the read reports no data, which marks the attribute null.
      if (outputMgr != null) {
         // A manager that returns no stream fails at once with a SystemException naming the
         // attribute's full meta name.
         if (outputMgr.getOutputStream() == null) {
            throw new SystemException("OUTMGRNULL: Null stream returned from FndOutputStreamManager for attribute &1", getMeta().getFullName());
         }

         if (!data.getBinary(colNr, outputMgr)) {
            setNull();
         }
      }
      else {
         byte[] val;
         // Without a manager, the column is read as bytes by the method matching isLongRaw; a null
         // result becomes a null attribute.
         if (isLongRaw) {
            val = data.getLongRaw(colNr);
         }
         else {
            val = data.getBinary(colNr);
         }

         if (val != null) {
            setValue(val);
         }
         else {
            setNull();
         }
      }
   }

   protected FndSqlType getSqlType() {
      if (isLongRaw) {
         return FndSqlType.LONGRAW;
      }
      else {
         return FndSqlType.BINARY;
      }
   }

   public boolean isLong() {
      return !isLongRaw;
   }

   public FndSimpleCondition createIsNullCondition() {
      return new FndSimpleCondition(this, FndQueryOperator.EQUAL, null);
   }

   public FndSimpleCondition createIsNotNullCondition() {
      return new FndSimpleCondition(this, FndQueryOperator.NOT_EQUAL, null);
   }

   protected void copy(FndAttribute target, boolean cloning) throws CloneNotSupportedException, SystemException {
      super.copy(target, cloning);

      // The superclass copy runs first; the stream managers are then shared by reference with the
      // target.
      FndBinary attr = (FndBinary) target;
      attr.inputMgr = inputMgr;
      attr.outputMgr = outputMgr;
   }

   public Object clone() throws CloneNotSupportedException {
      FndBinary attr = (FndBinary) super.clone();
      attr.inputMgr = inputMgr;
      attr.outputMgr = outputMgr;

      return attr;
   }

   protected Object cloneValue() throws CloneNotSupportedException {
      Object val = internalGetValue();
      // The array is cloned so the copy and the original never share one byte buffer.
      return val == null ? null : ((byte[]) val).clone();
   }

   public int getCount() {
      return super.getCount();
   }

   /**
    * Builds a fresh attribute and parses the text with the initial Base64 encoding.
    */
   public static FndBinary valueOf(String value) throws ParseException {
      FndBinary attr = new FndBinary();
      attr.parseString(value);
      return attr;
   }
   
   @Override
   protected void formatValue(FndTokenWriter stream, boolean releaseMemory) throws ParseException {
      // Encrypted attributes use the superclass formatting; others write a fixed marker character
      // followed by the bytes as a binary token.
      if (meta.isEncrypted()) {
         super.formatValue(stream, releaseMemory);
      }
      else {
         stream.write('\u0015');
         stream.writeBinaryToken(getValue());

         // releaseMemory drops the bytes once they are written.
         if (releaseMemory) {
            value = null;
         }
      }
   }
}
