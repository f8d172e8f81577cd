package ifs.fnd.record;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.serialization.FndXmlSerializer;

/**
 * Attribute holding a Boolean. Its text form is "TRUE"/"FALSE", and XML uses "1"/"0".
 */
public class FndBoolean extends FndAttribute {

   public FndBoolean() {
      super(FndAttributeType.BOOLEAN);
   }

   public FndBoolean(String name) {
      super(FndAttributeType.BOOLEAN, name);
   }

   public FndBoolean(String name, Boolean value) {
      super(FndAttributeType.BOOLEAN, name, value);
   }

   
   public FndBoolean(FndAttributeMeta meta) {
      super(meta);
      setType(FndAttributeType.BOOLEAN);
   }

   public FndBoolean(FndAttributeMeta meta, Boolean value) {
      super(meta, value);
      setType(FndAttributeType.BOOLEAN);
   }

   /**
    * Creates a new empty instance of the same attribute type as this one.
    */
   protected FndAttribute newAttribute(FndAttributeMeta meta) {
      return new FndBoolean(meta);
   }

   /**
    * Returns the value of this attribute or null if the value is null.
    */
   public Boolean getValue() {
      return (Boolean) internalGetValue();
   }

   /**
    * Returns the value of this attribute or defaultValue if the current value is null.
    * 
    * @param  defaultValue  The default value to return if the current value is null.
    */
   public Boolean getValue(Boolean defaultValue) {
      return isNull() ? defaultValue : getValue();
   }

   /**
    * Returns this attribute's Boolean value as boolean. If the current value is null the value of defaultValue will be returned.
    * 
    * @param  defaultValue  The default value to return if the current value is null.
    */
   public boolean booleanValue(boolean defaultValue) {
      return isNull() ? defaultValue : getValue().booleanValue();
   }

   /**
    * Compares this attribute's value with the value of specified attribute. Returns a negative integer, zero, or a positive integer as this attribute's
    * value is less than, equal to, or greater than the specified value. If the specified
    * attribute is not of the type FndBoolean the method will return 1, ie greater than. This method will always return 1 (Greater
    * than) if this attribute is null and the specified attribute is not null.
    */
   public int compareTo(FndAttribute attr) {
      if (this == attr) {
         return 0;
      }

      if (attr instanceof FndBoolean) {
         if (isNull() && attr.isNull()) {
            return 0;
         }

         // Null ranks above any value, so nulls sort last in ascending order. For example, null
         // against false gives 1.
         if (isNull()) {
            return 1; // NB
         }

         if (attr.isNull()) {
            return -1;
         }

         // False ranks below true: false against true gives -1, and true against false gives 1.
         if (getValue().booleanValue() == true && ((FndBoolean) attr).getValue().booleanValue() == false) {
        	 return 1;
         }
         
         if (getValue().booleanValue() == ((FndBoolean) attr).getValue().booleanValue()) {
            return 0;
         }
         
         return -1;
      }

      return 1;
   }

   /**
    * Sets this attribute's value to the specified Boolean value.
    * 
    * @param  value  The new value
    */
   public void setValue(Boolean value) {
      internalSetValue(value);
   }

   /**
    * Sets this attribute's value to the specified boolean value.
    * 
    * @param  value  The new value
    */
   public void setValue(boolean value) {
      internalSetValue(value);
   }

   /**
    * Sets this attribute's value to the value of specified attribute's value.
    * 
    * @param  field  The attribute to copy the value from
    */
   public void setValue(FndBoolean field) {
      internalSetValue(field.getValue());
   }

   public void assign(FndBoolean from) throws SystemException {
      super.assign(from);
   }

   /**
    * Parses the String argument as a Boolean and sets this to the Boolean value represented by the argument. If the specified value is null or of zero
    * length the value of this will be set to null.
    * 
    * @param  value  The String to parse
    */
   public void parseString(String value) {
      // "1" is TRUE. Other text goes through Boolean.valueOf, which is true only for "true" in any
      // case. So "0", "T" or "yes" all parse as FALSE, never null.
      if (value == null || value.length() == 0) {
         this.value = null;
      }
      else if ("1".equals(value)){
    	  this.value = Boolean.TRUE;
      }
      else{
    	  this.value = Boolean.valueOf(value);
      }

      set();
      setExistent();
   }

   /**
    * Returns a String object representing this attribute's value.
    */
   public String toString() {
      // The upper-case form parses back to the same value, because Boolean.valueOf ignores case.
      if (isNull()) {
         return null;
      }

      return getValue().toString().toUpperCase();
   }

   /**
    * Writes "1" or "0". parseString reads "1" as TRUE and "0" as FALSE, so the value survives a
    * round trip.
    */
   protected void formatValueToXml(FndXmlSerializer s) throws ParseException {
	   if (getValue()){
		   s.append("1");
	   }
	   else{
		   s.append("0"); 
	   }
   }

   protected FndSqlValue toFndSqlValue() {
      if (isNull()) {
         FndSqlValue val = new FndSqlValue(getName(), getSqlType());
         val.setNull();
         return val;
      }
      else {
         return new FndSqlValue(getName(), getValue().booleanValue());
      }
   }

   /**
    * Stores whatever Boolean the column yields. There is no separate null branch here.
    */
   protected void setSqlValue(FndSqlData data, int colNr) throws IfsException {
      setValue(data.getBoolean(colNr));
   }

   protected FndSqlType getSqlType() {
      return FndSqlType.BOOLEAN;
   }

   /**
    * Creates a contition <b>thisAttribute = value</b>.
    */
   public FndSimpleCondition createEqualCondition(Boolean value) {
      return new FndSimpleCondition(this, FndQueryOperator.EQUAL, value);
   }

   /**
    * Creates a contition <b>thisAttribute = value</b>.
    */
   public FndSimpleCondition createEqualCondition(boolean value) {
      return new FndSimpleCondition(this, FndQueryOperator.EQUAL, Boolean.valueOf(value));
   }

   /**
    * Creates a contition <b>this attribute != value</b>.
    */
   public FndSimpleCondition createNotEqualCondition(Boolean value) {
      return new FndSimpleCondition(this, FndQueryOperator.NOT_EQUAL, value);
   }

   /**
    * Creates a contition <b>this attribute != value</b>.
    */
   public FndSimpleCondition createNotEqualCondition(boolean value) {
      return new FndSimpleCondition(this, FndQueryOperator.NOT_EQUAL, Boolean.valueOf(value));
   }

   /**
    * Crerates a condition <b>this attribute = null</b>.
    */
   public FndSimpleCondition createIsNullCondition() {
      return new FndSimpleCondition(this, FndQueryOperator.EQUAL, null);
   }

   /**
    * Crerates a condition <b>this attribute != null</b>.
    */
   public FndSimpleCondition createIsNotNullCondition() {
      return new FndSimpleCondition(this, FndQueryOperator.NOT_EQUAL, null);
   }

   /**
    * Creates a contition <b>this field = referenceField</b>.
    */
   public FndSimpleCondition createEqualCondition(FndBoolean attr) {
      return new FndSimpleCondition(this, FndQueryOperator.EQUAL, attr, null);
   }

   /**
    * Creates a contition <b>this field != referenceField</b>.
    */
   public FndSimpleCondition createNotEqualCondition(FndBoolean attr) {
      return new FndSimpleCondition(this, FndQueryOperator.NOT_EQUAL, attr, null);
   }

   public int getCount() {
      return super.getCount();
   }

   public static FndBoolean valueOf(String value) throws ParseException {
      FndBoolean attr = new FndBoolean();
      attr.parseString(value);
      return attr;
   }
}
