package ifs.fnd.record;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.ParseException;

/**
 * Boolean kept in a string column. trueValue and falseValue are the stored strings, defaulting to
 * "TRUE" and "FALSE". They affect only database conversion, not parseString.
 */
public final class FndBooleanString extends FndBoolean {

   private String trueValue;
   private String falseValue;

   private static final String DEFAULT_TRUE  = "TRUE";
   private static final String DEFAULT_FALSE = "FALSE";

   /**
    * Creates an attribute with default true value "TRUE" and the default false value "FALSE".
    *  
    */
   public FndBooleanString() {
      this.trueValue  = DEFAULT_TRUE;
      this.falseValue = DEFAULT_FALSE;
   }
   
   /**
    * Creates a new empty boolean attribute with the given database string values for boolean true and false.
    * @param trueValue  Database value for Boolean.TRUE.
    * @param falseValue Database value for Boolean.FALSE.
    */
   public FndBooleanString(String trueValue, String falseValue){
      this.trueValue = trueValue;
      this.falseValue = falseValue;
   }

    /**
    * Creates a new empty boolean attribute with the given name and database string values for boolean true and false.
    * @param name The name of the attribute.
    * @param trueValue  Database value for Boolean.TRUE.
    * @param falseValue Database value for Boolean.FALSE.
    */
   public FndBooleanString(String name, String trueValue, String falseValue) {
      super(name);
      this.trueValue = trueValue;
      this.falseValue = falseValue;
   }

   /**
    * Creates a new boolean attribute with the given name and value, and of the given database string values for boolean true and false.
    * @param name       The name of the attribute.
    * @param value      The value of the attribute.
    * @param trueValue  Database value for Boolean.TRUE.
    * @param falseValue Database value for Boolean.FALSE.
    */
   public FndBooleanString(String name, Boolean value, String trueValue,
         String falseValue) {
      super(name, value);
      this.trueValue = trueValue;
      this.falseValue = falseValue;
   }

   /**
    * Creates a new empty boolean attribute with meta assigned and with the given database string values for boolean true and false.
    * @param meta       The attribute's meta.
    * @param trueValue  Database value for Boolean.TRUE.
    * @param falseValue Database value for Boolean.FALSE.
    */
   public FndBooleanString(FndAttributeMeta meta, String trueValue,
         String falseValue) {
      super(meta);
      this.trueValue = trueValue;
      this.falseValue = falseValue;
   }

    /**
    * Creates a new empty boolean attribute with the given meta and with default string values for boolean true and false.
    * @param meta       The attribute's meta.
    */
   public FndBooleanString(FndAttributeMeta meta) {
      super(meta);
      this.trueValue = DEFAULT_TRUE;
      this.falseValue = DEFAULT_FALSE;
   }

   /**
    * Creates a new boolean attribute with the given meta and value, and of the given database string values for boolean true and false.
    * @param meta       The attribute's meta.
    * @param value      The value of the attribute.
    * @param trueValue  Database value for Boolean.TRUE.
    * @param falseValue Database value for Boolean.FALSE.
    */
   public FndBooleanString(FndAttributeMeta meta, Boolean value, String trueValue, String falseValue) {
      super(meta, value);
      this.trueValue = trueValue;
      this.falseValue = falseValue;
   }


   /**
    * Creates a new boolean attribute of the same type with this attribute and the given meta.
    */
   protected FndAttribute newAttribute(FndAttributeMeta meta) {
      return new FndBooleanString(meta, trueValue, falseValue);
   }

   /**
    * Writes the configured string, matching the STRING SQL type.
    */
   protected FndSqlValue toFndSqlValue() {
      if (isNull()) {
         FndSqlValue val = new FndSqlValue(getName(), getSqlType());
         val.setNull();
         return val;
      }
      else {
          if(getValue()){
             return new FndSqlValue(getName(), trueValue, false, false);
          }
          else{
             return new FndSqlValue(getName(), falseValue, false, false);
          }
      }
   }

   /**
    * Matching is exact and case-sensitive. A string equal to neither configured value reads as
    * null, not false.
    */
   protected void setSqlValue(FndSqlData data, int colNr) throws IfsException {
      String val = data.getString(colNr);
      if(val==null){
          setNull();
          return;
      }
      if(val.equals(trueValue))
         setValue(true);
      else if(val.equals(falseValue))
         setValue(false);
      else
         setNull();
      
   }

   protected FndSqlType getSqlType() {
      return FndSqlType.STRING;
   }
   
   
   /**
    * Parses the String argument and sets the value of this boolean attribute to the string translated to a boolean by comparing it to the true value for the attribute.
    * Any value other than the true value sets the attribute to false.
    * If the specified value is null or of zero length the value of this will be set to null.
    * 
    * @param  value  The String to parse
    */
   public void parseDatabaseString(String value) {
      // Unlike the SQL read, any non-empty text other than trueValue becomes FALSE. This also
      // marks the value changed, which parseString does not.
      if (value == null || value.length() == 0) {
         this.value = null;
      } 
      else if (trueValue.equals(value)) {
         this.value = Boolean.TRUE;
      } else {
         this.value = Boolean.FALSE;
      }

      set();
      setExistent();
      setChangedValue();
   }

   /**
    * Returns a String object representing this attribute's value by comparing the boolean value to the true and false values for the attribute.
    * If the value read is &lt;null&gt; this method will return null.
    */
   public String toDatabaseString() {
      Boolean val = getValue();
      if (val == null) {
         return null;
      }
      else {
         if(val){
            return trueValue;
         }
         else {
            return falseValue;
         }
      }
   }

   /**
    * Method returning an arbitrary arguments database string value for boolean true or false.
    * @param value the boolean value to translate to a string.
    */    
   public String toDatabaseString(boolean value) {
      return value ? trueValue : falseValue;
   }
   
   /**
    * Parses with the inherited rule and the default strings. The result is typed as FndBoolean.
    */
   public static FndBoolean valueOf(String value) throws ParseException {
      FndBooleanString attr = new FndBooleanString();
      attr.parseString(value);
      return attr;
   }
   
   /**
    * The value text is parsed by parseString, not against trueValue. For example, valueOf("Y",
    * "Y", "N") gives FALSE, because Boolean.valueOf("Y") is false.
    */
   public static FndBooleanString valueOf(String value, String trueValue, String falseValue) throws ParseException {
      FndBooleanString attr = new FndBooleanString(trueValue, falseValue);
      attr.parseString(value);
      return attr;
   }
   
   
   /**
    * Width of the longer stored string. With the defaults, "TRUE" and "FALSE" give 5.
    */
   public int getMaxLength() {
      return Math.max(trueValue.length(), falseValue.length());
   }
}
