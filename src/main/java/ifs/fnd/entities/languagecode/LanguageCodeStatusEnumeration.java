/*
 * Attribute type for a language code's status, limited to the nested Enum constants A (Active) and
 * P (Passive). Client strings go through parseString and toString using each constant's value, and
 * storage goes through parseDatabaseString and toDatabaseString using its database value. Both
 * parsers match case-insensitively and turn null or empty input into a null value. Condition
 * objects let queries compare the attribute with a constant or with another attribute of this
 * type. toEnumerationView lists the constants together with their display texts.
 */
package ifs.fnd.entities.languagecode;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndEnumeration;
import ifs.fnd.record.FndEnumerationView;
import ifs.fnd.record.FndQueryOperator;
import ifs.fnd.record.FndSimpleCondition;

public final class LanguageCodeStatusEnumeration extends FndEnumeration {
   /**
    * Aliases of the nested constants, so callers can write LanguageCodeStatusEnumeration.A instead
    * of LanguageCodeStatusEnumeration.Enum.A.
    */
   public static final Enum A
   = Enum.A;
   public static final Enum P
   = Enum.P;

   public LanguageCodeStatusEnumeration() {
      super();
   }

   public LanguageCodeStatusEnumeration(String aName) {
      super(aName);
   }

   public LanguageCodeStatusEnumeration(String aName, Enum aValue) {
      this(aName);
      setValue(aValue);
   }

   public LanguageCodeStatusEnumeration(FndAttributeMeta aMeta) {
      super(aMeta);
   }

   @Override
   protected FndAttribute newAttribute(FndAttributeMeta aMeta) {
      return (new LanguageCodeStatusEnumeration(aMeta));
   }

   public void setValue(Enum aValue) {
      internalSetValue(aValue);
   }

   public Enum getValue() {
      return ((Enum) internalGetValue());
   }

   /**
    * On success, stores the value and marks the attribute set and existent. Empty input therefore
    * leaves a null value that still counts as set. Unknown text such as "X" makes Enum.parseString
    * throw, and the original string is then passed to throwIllegalValueException.
    */
   @Override
   public void parseString(String aString) throws ParseException {
      try {
         value = Enum.parseString(aString);
         set();
         setExistent();
      }
      catch (ParseException e) {
         throwIllegalValueException(aString);
      }
   }

   /**
    * Same flow as parseString, but matching database values and reporting failures through
    * throwIllegalDatabaseValueException.
    */
   @Override
   protected void parseDatabaseString(String aDatabaseString)
         throws ParseException {
      try {
         value = Enum.parseDatabaseString(aDatabaseString);
         set();
         setExistent();
      }
      catch (ParseException ex) {
         throwIllegalDatabaseValueException(aDatabaseString);
      }
   }

   /**
    * Returns null, not an empty string, when no value is held; otherwise returns the client value,
    * for example "A" for Enum.A.
    */
   @Override
   public String toString() {
      Enum v = getValue();
      if (v == null)
         return (null);
      return (v.getValue());
   }

   @Override
   protected String toDatabaseString() {
      Enum v = getValue();
      if (v == null)
         return (null);
      return (v.getDatabaseValue());
   }

   /**
    * Ordering rules: the same object gives 0, and two nulls give 0. A null sorts after a set
    * value, so this null against P gives 1. Set values compare by declaration order, so A against
    * P is negative. Any attribute of another type gives 1.
    */
   @Override
   public int compareTo(FndAttribute aAttribute) {
      if (this == aAttribute)
         return (0);
      if (aAttribute instanceof LanguageCodeStatusEnumeration) {
         if (isNull() && aAttribute.isNull())
            return (0);
         if (isNull())
            return (1);
         if (aAttribute.isNull())
            return (-1);
         return (getValue()
               .compareTo(((LanguageCodeStatusEnumeration) aAttribute)
                     .getValue()));
      }
      return (1);
   }

   /**
    * Builds a condition comparing this attribute with a constant; the operator comes from the
    * inherited equal or not-equal query operator.
    */
   public Condition createEqualCondition(Enum aValue) {
      return (new Condition(this, getEqualQueryOperator(), aValue));
   }

   public Condition createNotEqualCondition(Enum aValue) {
      return (new Condition(this, getNotEqualQueryOperator(), aValue));
   }

   public Condition createEqualCondition(LanguageCodeStatusEnumeration aAttribute) {
      return (new Condition(this, getEqualQueryOperator(), aAttribute));
   }

   public Condition createNotEqualCondition(
         LanguageCodeStatusEnumeration aAttribute) {
      return (new Condition(this, getNotEqualQueryOperator(), aAttribute));
   }

   /**
    * The constants are listed by hand in the order A then P, so a constant added to Enum appears
    * in the view only if a line is added here as well.
    */
   public static FndEnumerationView toEnumerationView() throws IfsException {
      FndEnumerationView view = new FndEnumerationView();
      view.name.setValue("LANGUAGECODESTATUS");
      view.addValue(A.getValue(), A.getDisplayText());
      view.addValue(P.getValue(), P.getDisplayText());
      return (view);
   }

   public enum Enum {
      A("A", "A", "Active")
      , P("P", "P", "Passive")
      ;

      private String value;
      private String dbValue;
      private String displayText;

      Enum(String aValue, String aDatabaseValue, String aDisplayText) {
         value = aValue;
         dbValue = aDatabaseValue;
         displayText = aDisplayText;
      }

      public String getValue() {
         return (value);
      }

      public String getDatabaseValue() {
         return (dbValue);
      }

      public String getDisplayText() {
         return (displayText);
      }

      @Override
      public String toString() {
         return (getValue());
      }

      /**
       * Scans values() in declaration order with equalsIgnoreCase, so "p" returns P. Null or empty
       * input returns null, not an exception, and any other unmatched text throws.
       */
      public static Enum parseString(String aString) throws ParseException {
         if (aString == null || aString.length() == 0)
            return (null);
         for (Enum val : values())
            if (val.getValue().equalsIgnoreCase(aString))
               return (val);
         throw new ParseException("Illegal Value");
      }

      /**
       * Same lookup as parseString, but against each constant's database value.
       */
      public static Enum parseDatabaseString(String aDatabaseString)
            throws ParseException {
         if (aDatabaseString == null || aDatabaseString.length() == 0)
            return (null);
         for (Enum val : values())
            if (val.getDatabaseValue().equalsIgnoreCase(aDatabaseString))
               return (val);
         throw new ParseException("Illegal Database Value");
      }
   }

   /**
    * A null array gives null. Null entries stay null, and each other entry becomes its client
    * value, so {A, null} becomes {"A", null}.
    */
   public static String[] toStringArray(Enum[] aEnumArray) {
      if (aEnumArray == null)
         return (null);
      String[] result = new String[aEnumArray.length];
      for (int i = 0; i < result.length; i++)
         if (aEnumArray[i] != null)
            result[i] = aEnumArray[i].toString();
      return (result);
   }

   /**
    * Null or empty entries become null. The first entry that matches no constant throws
    * ParseException, and no partial array is returned.
    */
   public static Enum[] toEnumArray(String[] aStringArray)
         throws ParseException {
      if (aStringArray == null)
         return (null);
      Enum[] result = new Enum[aStringArray.length];
      for (int i = 0; i < result.length; i++)
         result[i] = Enum.parseString(aStringArray[i]);
      return (result);
   }

   public static class Condition extends FndSimpleCondition {
      public Condition() {
         super();
      }

      /**
       * Private, so code outside this class can get a valued condition only through the
       * create...Condition methods.
       */
      private Condition(LanguageCodeStatusEnumeration aBase
            , FndQueryOperator aOperator, Enum aValue) {
         super(aBase, aOperator, aValue);
      }

      private Condition(LanguageCodeStatusEnumeration aBase
            , FndQueryOperator aOperator, LanguageCodeStatusEnumeration aValue) {
         super(aBase, aOperator, aValue, null);
      }

      /**
       * Passes the replacement as its client string, for example A becomes "A". A null replacement
       * fails with NullPointerException before the base method is reached.
       */
      public void setNvlFunction(LanguageCodeStatusEnumeration aFunction,
            Enum aReplacement) throws SystemException {
         protectedSetNvlFunction(aFunction, aReplacement.toString());
      }
   }
}
