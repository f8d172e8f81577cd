package ifs.fnd.record;

import ifs.fnd.base.ApplicationException;
import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.serialization.FndTokenReader;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * A simple condition is a specific subclass of a condition, representing basic
 * attribute-value conditions. In particular, it does not support grouping of
 * conditions diversely.
 */
public class FndSimpleCondition extends FndCondition {

/**
    * Constructs a simple condition record. Creates a simple condition record
    * using received attribute as attribute name, received operator as operator
    * and received value as operand. Factory methods of FndQueryOperator
    * provides a convenient way of constructing a condition record.
    */
   protected FndSimpleCondition(FndAttribute base, FndQueryOperator oper, Object value) {
      // Every simple condition shares the "__SIMPLE" record meta. The static field is initialised
      // before any instance exists, even though it is declared further down.
      super(false, viewMeta);

      FndAttribute val;
      try {
         // VALUE is created from the base attribute, so it has the same attribute type as the
         // column being compared.
         val = base.newAttribute(new FndAttributeMeta(base.getType(), "VALUE"));
         val.internalSetValue(value);
         // The operand is stored without marking it dirty, so the new condition starts with no
         // pending changes.
         val.setDirty(false);

         FndText name = new FndText(nameMeta);
         name.setValue(base.getName());
         add(name);

         try {
            // The operator is cloned so that setExistent, add and setDirty act on this condition's
            // own copy and never on the caller's instance.
            oper = (FndQueryOperator) oper.clone();
            oper.setExistent();
            add(oper);
         } catch (CloneNotSupportedException ex) {
            assert false;
         }
         name.setDirty(false);
         oper.setDirty(false);
      } catch (ApplicationException e) {
         throw new IfsRuntimeException(e, "SIMPLECONDCONSTR:Failed creating simple condition");
      }
      // VALUE is added last, which gives the attribute order NAME, OPERATOR, VALUE.
      add(val);
      // Conditions are always query records, whatever states the child attributes have.
      setState(FndRecordState.QUERY_RECORD);
   }

/**
    * Constructs a simple condition record. Creates a simple condition record
    * using received attribute as attribute name, received operator as operator
    * and each value found in received list as operands. A FndQueryOperator
    * instance is one of several operator models, and a convenient way of
    * constructing a condition model, using normal Java Collections to store
    * values.
    */
   protected FndSimpleCondition(FndAttribute base, FndQueryOperator oper, List valueList) {
      super(false, viewMeta);

      FndAttribute val;
      // One meta is shared by every VALUE attribute, so all operands carry the same name and type.
      FndAttributeMeta valueMeta = new FndAttributeMeta(base.getType(), "VALUE");

      FndText name = new FndText(nameMeta);
      add(name);
      try {
         oper = (FndQueryOperator) oper.clone();
         oper.setExistent();
         add(oper);
      } catch (CloneNotSupportedException ex) {
         assert false;
      }
      oper.setDirty(false);
      try {
         name.setValue(base.getName());
         name.setDirty(false);
      } catch (ApplicationException e) {
         throw new IfsRuntimeException(e, "SIMPLECONDCONSTR:Failed creating simple condition");
      }
      // For a list of 3 values, this gives NAME, OPERATOR, #VALUES=3 and three VALUE attributes.
      // An empty list gives #VALUES=0 and no VALUE at all.
      if (valueList != null) {
         FndInteger nValues = new FndInteger(nValuesMeta);
         nValues.setValue(valueList.size());
         add(nValues);
         nValues.setDirty(false);
         java.util.Iterator iter = valueList.iterator();
         while (iter.hasNext()) {
            val = base.newAttribute(valueMeta);
            val.internalSetValue(iter.next());
            add(val);
            val.setDirty(false);
         }
      } else {  // must have at least one
         // A null list gives one VALUE holding null, followed by a #VALUES that is never given a
         // value.
         val = base.newAttribute(valueMeta);
         val.internalSetValue(null);
         add(val);
         val.setDirty(false);

         FndInteger nValues = new FndInteger(nValuesMeta);
         add(nValues);
         nValues.setDirty(false);
      }
      setState(FndRecordState.QUERY_RECORD);
   }

/**
    * Constructs a simple condition record. Creates a simple condition model
    * using received attribute as attribute name, received operator as operator
    * and received attribute as operand. Factory methods of
    * FndQueryOperator provides a convenient way of constructing a condition
    * record.
    */
   protected FndSimpleCondition(FndAttribute base, FndQueryOperator oper, FndAttribute attr, FndAttribute attr2) {
      // This builds an attribute-attribute condition. OPERAND and OPERAND2 hold attribute names,
      // not values, in the order NAME, OPERATOR, OPERAND, OPERAND2.
      super(false, viewMeta);

      try {
         FndText name = new FndText(nameMeta);
         name.setValue(base.getName());

         FndText operand = new FndText(operandMeta);
         operand.setValue(attr.getName());

         add(name);
         try {
            oper = (FndQueryOperator) oper.clone();
            oper.setExistent();
            add(oper);
         } catch (CloneNotSupportedException ex) {
            assert false;
         }
         add(operand);
         name.setDirty(false);
         oper.setDirty(false);
         operand.setDirty(false);

         // OPERAND2 is present only when a second attribute is given.
         if (attr2 != null) {
            FndText operand2 = new FndText(operand2Meta);
            operand2.setValue(attr2.getName());
            add(operand2);
            operand2.setDirty(false);
         }
      } catch (ApplicationException e) {
         throw new IfsRuntimeException(e, "SIMPLECONDCONSTR:Failed creating simple condition");
      }
      setState(FndRecordState.QUERY_RECORD);
   }

/**
    * Constructs an empty simple condition model.
    */
   public FndSimpleCondition() {
      super(false, viewMeta);
   }

/**
    * Returns <code>true</code> if this condition is an Attribute-Attribute
    * condition.
    *
    * @return <code>true</code> if this condition is an Attribute-Attribute
    *         condition
    */
   public boolean isAttributeAttributeCondition() {
      // Only the presence of OPERAND is checked. Value conditions built by the other constructors
      // never contain one.
      return getAttribute(operandMeta.getName()) != null;
   }

   // Implementation of FndAbstractObject interface
   @Override
   public FndAbstractRecord newInstance() {
      // The new instance has no attributes; parseBuffer fills them from the stream.
      return new FndSimpleCondition();
   }

   @Override
   public void parseBuffer(FndTokenReader stream) throws ParseException {
      String name = null;
      String state = null;
      FndAttribute base = null;

      // Each pass reads one attribute. The 0x1a delimiter ends the record.
      char ch = stream.getDelimiter();
      while (ch != '\u001a') {
         FndAttribute attribute = null;
         FndAttributeType type = null;
         name = null;

         // An optional 0x18 token carries the attribute name and comes before the type.
         if (ch == '\u0018') {
            //if name is 0x18+ASCII of attribute name+0x17
            name = stream.getToken();
            ch = stream.getDelimiter();
         }

         // VALUE is rebuilt with the base type unless the operator is a LIKE with exactly two
         // values. In that case the type read from the stream is used. This relies on NAME,
         // OPERATOR and #VALUES arriving before VALUE, which is the order the constructors add
         // them.
         if (ch == '\u0017') {
            String typeString = stream.getToken();
            type = FndAttributeType.toAttributeType(typeString);
            //Special handling for simpleCondition value aatributes.
            if ("VALUE".equals(name) && base != null && (!isLikeOperator || valueCount != 2))
               //Creating same type of attribute for VALUE as the base
               //attribute
               attribute = base.newAttribute(base.getMeta());
            else if (type != null)
               attribute = newFndAttribute(type, name);
            else
               ch = stream.getDelimiter();
            // LPT and LPA mark the text as length-prefixed before parse reads it.
            if (attribute instanceof FndText && "LPT".equals(typeString))
               ((FndText) attribute).setLengthPrefixed();
            else if (attribute instanceof FndAlpha && "LPA".equals(typeString))
               ((FndAlpha) attribute).setLengthPrefixed();
         }

         if (attribute != null) {
            attribute.parse(stream);
            if ("NAME".equals(attribute.getName())) {
               // The column named by NAME is looked up in the owning record. With no owner, base
               // stays null and VALUE keeps the stream type.
               FndAbstractRecord owner = findOwnerRecord();
               if (owner != null) {
                  base = owner.getAttribute(attribute.toString());
                  FndAttributeMeta metaAttr = new FndAttributeMeta(
                        base.getType(), "VALUE");
                  // base becomes a VALUE attribute of the column's type, and later VALUE
                  // attributes are cloned from its meta.
                  base = base.newAttribute(metaAttr);
               }
            }
            if ("OPERATOR".equals(attribute.getName())) {
               // The OPERATOR attribute is cast to FndAlpha here.
               isLikeOperator = FndQueryOperator.isLikeOperator(
                     (FndAlpha) attribute);
            }
            if ("#VALUES".equals(attribute.getName())) {
               // valueCount is compared with 2 when a later VALUE is parsed.
               valueCount = (int) ((FndInteger) attribute).longValue(0L);
            }
            add(attribute);
         } else {
            // An unknown type leaves the attribute null, so an optional 0x16 state token and a
            // value delimiter follow.
            if (ch == '\u0016') {
               state = stream.getToken();
               ch = stream.getDelimiter();
            }
            else
            {
               state = null;
            }

            // 0x13 gives an existent attribute with no value, 0x14 a null value, 0x15 reads a
            // value token, and 0x1b adds nothing.
            switch (ch) {
               case '\u0013':
                  attribute = new FndAttribute(FndAttributeType.UNKNOWN, name);
                  attribute.setState(state);
                  attribute.setExistent();
                  add(attribute);
                  break;
               case '\u0014':
                  attribute = new FndAttribute(FndAttributeType.UNKNOWN, name);
                  attribute.setState(state);
                  attribute.setExistent();
                  attribute.set();
                  add(attribute);
                  break;
               case '\u0015':
                  attribute = new FndAttribute(FndAttributeType.UNKNOWN, name, stream.getToken());
                  attribute.setState(state);
                  add(attribute);
                  break;
               case '\u001b':
                     break;
               default:
                  throw new ParseException(
                        "Expecting '*', '=' or '(' but found character code " + (int) ch);
            }
         }
         // This reads the delimiter that opens the next attribute, or the 0x1a terminator.
         ch = stream.getDelimiter();
      }
   }

   /**
    * Sets the value of the <code>attr</code> as a result of <code>__NVL</code>
    * function. <code>__NVL</code> function is set to this SimpleCondition,
    * changing the state of <code>attr</code>. The StritrngValue of the
    * <code>value</code> paramater should be a valid string format of
    * Attribute <code>attr</code>.
    *
    * @param attr Attribute with which the __NVL function should be set
    * @param value String representation of the value of the attribute
    * @throws SystemException
    */
   protected void protectedSetNvlFunction(FndAttribute attr, String value) throws SystemException {
      // The state goes on the NAME, OPERAND or OPERAND2 attribute that holds attr's name, not on
      // attr itself. For example, value "0" gives the state "__NVL=0".
      FndAttribute attribute = findAttribute(attr);
      attribute.setState(NVL_FUNCTION + value);
   }

   /**
    * Sets the value of the <code>attr</code> as a result of
    * <code>__NVL</code> function. <code>__NVL</code> function is set to
    * this SimpleCondition, changing the state of <code>attr</code>. The
    * <code>value</code> of <code>__NVL</code> function should be a valid
    * Integer value as a String.
    *
    * @param attr Attribute with which the __NVL function should be set
    * @param value String representation of the value of the attribute
    * @throws SystemException
    */
   public void setNvlFunction(FndInteger attr, long value) throws
         SystemException {
      // For example, 42 becomes "__NVL=42".
      protectedSetNvlFunction(attr, String.valueOf(value));
   }

   /**
    * Sets the value of the <code>attr</code> as a result of
    * <code>__NVL</code> function. <code>__NVL</code> function is set to
    * this SimpleCondition, changing the state of <code>attr</code>. The
    * <code>value</code> of <code>__NVL</code> function should be a valid Float
    * value as a String.
    *
    * @param attr Attribute with which the __NVL function should be set
    * @param value String representation of the value of the attribute
    * @throws SystemException
    */
   public void setNvlFunction(FndNumber attr, double value) throws SystemException {
      // Double.toString is used, so 1e10 becomes "1.0E10", not "10000000000".
      protectedSetNvlFunction(attr, String.valueOf(value));
   }

   /**
    * Sets the value of the <code>attr</code> as a result of
    * <code>__NVL</code> function. <code>__NVL</code> function is set to
    * this SimpleCondition, changing the state of <code>attr</code>. The
    * <code>value</code> of <code>__NVL</code> function should be a valid
    * string representation of FndDecimal value.
    *
    * @param attr Attribute with which the __NVL function should be set
    * @param value String representation of the value of the attribute
    * @throws SystemException
    */
   public void setNvlFunction(FndDecimal attr, BigDecimal value)
                                                                throws SystemException {
      // BigDecimal.toString may use exponent form, and a null value gives "__NVL=null".
      protectedSetNvlFunction(attr, String.valueOf(value));
   }

   /**
    * Sets the value of the <code>attr</code> as a result of
    * <code>__NVL</code> function. <code>__NVL</code> function is set to
    * this SimpleCondition, changing the state of <code>attr</code>. The
    * <code>value</code> of <code>__NVL</code> function should be a valid
    * string representation of FndText/FndAlpha value.
    *
    * @param attr Attribute with which the __NVL function should be set
    * @param value String representation of the value of the attribute
    * @throws SystemException
    */
   public void setNvlFunction(FndAbstractString attr, String value)
         throws SystemException {
      // The string is used as given; null gives the state "__NVL=null".
      protectedSetNvlFunction(attr, value);
   }

   /**
    * Sets the value of the <code>attr</code> as a result of
    * <code>__NVL</code> function. <code>__NVL</code> function is set to
    * this SimpleCondition, changing the state of <code>attr</code>. If
    * <code>attr</code> is an FndBooleanString its database string for
    * <code>value</code> is used, otherwise "1" or "0".
    *
    * @param attr Attribute with which the __NVL function should be set
    * @param value String representation of the value of the attribute
    * @throws SystemException
    */
   public void setNvlFunction(FndBoolean attr, boolean value)
         throws SystemException {
      if (attr instanceof FndBooleanString) {
         String stringValue = ((FndBooleanString) attr).toDatabaseString(
               value);
         protectedSetNvlFunction(attr, stringValue);
      } else {
         // A plain FndBoolean is encoded as "1" or "0".
         protectedSetNvlFunction(attr, value ? "1" : "0");
      }
   }

   /**
    * Sets the value of the <code>attr</code> as a result of
    * <code>__NVL</code> function. <code>__NVL</code> function is set to
    * this SimpleCondition, changing the state of <code>attr</code>. The
    * <code>value</code> of <code>__NVL</code> function should be a valid date
    * value.
    *
    * @param attr Attribute with which the __NVL function should be set
    * @param value the date value, formatted with the current date format
    * @throws SystemException
    */
   public void setNvlFunction(FndDate attr, Date value)
         throws SystemException {
      // The format comes from the current FndContext, so the string depends on the context active
      // when this is called.
      String formatedValue = FndContext.getCurrentDateFormat().
                               format(value);
      protectedSetNvlFunction(attr, formatedValue);
   }

   /**
    * Sets the value of the <code>attr</code> as a result of
    * <code>__NVL</code> function. <code>__NVL</code> function is set to
    * this SimpleCondition, changing the state of <code>attr</code>. The
    * <code>value</code> of <code>__NVL</code> function should be a valid time
    * value.
    *
    * @param attr Attribute with which the __NVL function should be set
    * @param value the time value, formatted with the current time format
    * @throws SystemException
    */
   public void setNvlFunction(FndTime attr, Date value) throws
         SystemException {
      String formatedValue = FndContext.getCurrentTimeFormat().format(
            value);
      protectedSetNvlFunction(attr, formatedValue);
   }

   /**
    * Sets the value of the <code>attr</code> as a result of
    * <code>__NVL</code> function. <code>__NVL</code> function is set to
    * this SimpleCondition, changing the state of <code>attr</code>. The
    * <code>value</code> of <code>__NVL</code> function should be a valid
    * timestamp value.
    *
    * @param attr Attribute with which the __NVL function should be set
    * @param value the timestamp value, formatted with the current timestamp format
    * @throws SystemException
    */
   public void setNvlFunction(FndTimestamp attr, Date value)
         throws SystemException {
      String formatedValue = FndContext.getCurrentTimestampFormat().format(
            value);
      protectedSetNvlFunction(attr, formatedValue);
   }

   /**
    * Sets searching mode to be SOUNDEX on the <code>attr</code>.
    *
    * @param attr Attribute on which SOUNDEX functionality should be set
    * @throws SystemException
    */
   public void setSoundexFunction(FndAbstractString attr)
                                                         throws SystemException {
      FndAttribute attribute = findAttribute(attr);
      attribute.setState(SOUNDEX_FUNCTION);
   }

   /**
    * Sets searching mode to be SOUNDEX on the <code>VALUE</code> only if the
    * value type if <code>TEXT</code> or <code>ALPHA</code>. This is used when
    * appropriate attribute type is unknown, and only value is avialable.
    *
    * @throws SystemException if the value type is not TEXT or ALPHA
    */
   public void setSoundexFunctionOnValue() throws SystemException {
      // Every VALUE attribute is changed. The exception is thrown at the first VALUE that is not
      // text, so earlier ones keep SOUNDEX. With no VALUE attributes, nothing happens.
      int count = getAttributeCount();
      for (int i = 0; i < count; i++) {
         FndAttribute attribute = getAttribute(i);
         FndAttributeType type = attribute.getType();
         String name = attribute.getName();
         if ("VALUE".equals(name)) {
            if (type == FndAttributeType.TEXT ||
                type == FndAttributeType.ALPHA) {
               attribute.setState(SOUNDEX_FUNCTION);
            } else {
               throw new SystemException(
                     "SOUNDEXVALUETYPE:Cannot set SOUNDEX function on a value of type &1",
                     type.getName().toUpperCase());
            }
         }
      }
   }

   /**
    * Returns the NAME, OPERAND or OPERAND2 attribute in the FndSimpleCondition
    * whose value is the name of the parameter.
    *
    * @param attr Attribute which to be found from the condition
    * @return the matching attribute
    * @throws SystemException if attribute not found
    */
   private FndAttribute findAttribute(FndAttribute attr) throws
         SystemException {
      // The match is made on the naming attribute's text, not on its name. The first match in
      // attribute order wins, and NAME comes before OPERAND.
      String name = attr.getName();
      int count = getAttributeCount();
      for (int i = 0; i < count; i++) {
         FndAttribute candidate = getAttribute(i);
         String aName = candidate.getName();
         String aValue = candidate.toString();
         if (name.equals(aValue)) {
            // VALUE attributes whose text happens to equal the name are skipped.
            if ("NAME".equals(aName) || "OPERAND".equals(aName) || "OPERAND2".equals(aName)) {
               return candidate;
            }
         }
      }
      throw new SystemException("SIMPLECONDATTR:Cannot set function. Attribute &1 is not a part of the query condition", attr.getMeta().getFullName());
   }

   // ***************************************************************************************
   // private help (constants and methods)
   // ***************************************************************************************

   private static final FndRecordMeta viewMeta = new FndRecordMeta("__SIMPLE");

   private static final FndAttributeMeta nameMeta = new FndAttributeMeta("NAME");
   private static final FndAttributeMeta nValuesMeta = new FndAttributeMeta("#VALUES");
   private static final FndAttributeMeta operandMeta = new FndAttributeMeta("OPERAND");
   private static final FndAttributeMeta operand2Meta = new FndAttributeMeta("OPERAND2");
   /**
    * These hold state only while parseBuffer runs and are not serialized.
    */
   private transient boolean isLikeOperator;
   private transient int valueCount;

   /**
    * The NVL value is appended to this prefix in the attribute state.
    */
   private static final String NVL_FUNCTION = "__NVL=";
   private static final String SOUNDEX_FUNCTION = "__SOUNDEX";

}
