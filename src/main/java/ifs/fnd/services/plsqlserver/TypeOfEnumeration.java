/*
 * Holds one of four fixed tags as a typed FndEnumeration attribute that can be parsed, compared
 * and used in query conditions. The nested Enum builds one singleton per tag when the class loads
 * and keeps them in a static list indexed by ordinal. Parsing and deserialization both look up
 * that list, so the same instances always come back and can be compared with ==. The outer
 * constants alias those singletons, and toEnumerationView describes the set as a view named
 * TYPE_OF.
 */
package ifs.fnd.services.plsqlserver;

import ifs.fnd.base.ApplicationException;
import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.base.ParseException;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndEnumeration;
import ifs.fnd.record.FndEnumerationView;
import ifs.fnd.record.FndSimpleCondition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TypeOfEnumeration extends FndEnumeration
{
   /**
    * Creates a new FndEnumeration object.
    */
   public TypeOfEnumeration()
   {
   }

   public TypeOfEnumeration(String initializer)
   {
      super(initializer);
   }

   public TypeOfEnumeration(FndAttributeMeta attrMeta)
   {
      super(attrMeta);
   }

   public void setValue(Enum v)
   {
      internalSetValue(v);
   }

   public Enum getValue()
   {
      return (Enum)internalGetValue();
   }

   public void parseString(String v) throws ParseException
   {
      // The lookup ignores case. A null or empty string stores null but still calls set(). An
      // unknown tag throws before the inherited value is assigned.
      value = Enum.parseString(v);
      set();
   }

   public String toString()
   {
      Enum v = getValue();
      if (v == null)
         return null;
      else
         return v.getValue();
   }

   public int compareTo(TypeOfEnumeration attr)
   {
      // Orders by declaration position, not by text: METHOD_TYPE against VIEW_TYPE gives 2 - 0 =
      // 2.
      return this.getValue().compareTo(attr.getValue());
   }

   public FndSimpleCondition createEqualCondition(Enum val)
   {
      return super.createEqualCondition(val);
   }

   public FndSimpleCondition createNotEqualCondition(Enum val)
   {
      return super.createNotEqualCondition(val);
   }

   public static FndEnumerationView toEnumerationView()
   {
      FndEnumerationView fev = new FndEnumerationView();
      try
      {
         fev.name.setValue("TYPE_OF");
      }
      catch (ApplicationException e)
      {
         // The checked ApplicationException is rethrown unchecked, so callers of this static
         // factory need no handler.
         throw new IfsRuntimeException(e, "");
      }
      fev.addValue("VIEW_TYPE", "View_Type");
      fev.addValue("PACKAGE_TYPE", "Package_Type");
      fev.addValue("METHOD_TYPE", "Method_Type");
      fev.addValue("PRES_OBJECT_TYPE", "Pres_Object_Type");

      return fev;
   }

   public static final Enum VIEW_TYPE = Enum.VIEW_TYPE;
   public static final Enum PACKAGE_TYPE = Enum.PACKAGE_TYPE;
   public static final Enum METHOD_TYPE = Enum.METHOD_TYPE;
   public static final Enum PRES_OBJECT_TYPE = Enum.PRES_OBJECT_TYPE;

   public static final class Enum implements Serializable
   {
      private Enum(String tag)
      {
         this.value = tag;
         entries.add(this);
      }

      /**
       * Replaces a deserialized copy with the singleton of the same ordinal, so == and the
       * constants still match after a round trip.
       */
      private Object readResolve()
      {
         return entries.get(ordinal);
      }

      public String getValue()
      {
         return value;
      }

      public String toString()
      {
         return getValue();
      }

      public static Enum parseString(String val) throws ParseException
      {
         if (val == null || val.length() == 0)
            return null;

         for (int i = 0; i < entries.size(); i++)
         {
            Enum e = entries.get(i);
            if (e.getValue().equalsIgnoreCase(val))
               return e;
         }
         throw new ParseException("ILLEGALENUMVALUE: Illegal value: &1", val);
      }

      public int compareTo(Object o)
      {
         return (this.ordinal - ((Enum)o).ordinal);
      }

      private String value;
      private static List<Enum> entries = new ArrayList<Enum>();
      private static int nextOrdinal = 0;
      /**
       * Instance initializers run before the constructor body, so each tag takes its number before
       * it is appended to entries, and ordinal equals its list index: VIEW_TYPE 0 through
       * PRES_OBJECT_TYPE 3.
       */
      private final int ordinal = nextOrdinal++;

      /**
       * Static fields initialize in textual order. These constants must stay below entries and
       * nextOrdinal, or the constructor would add to a list that is still null.
       */
      public static final Enum VIEW_TYPE = new Enum("VIEW_TYPE");
      public static final Enum PACKAGE_TYPE = new Enum("PACKAGE_TYPE");
      public static final Enum METHOD_TYPE = new Enum("METHOD_TYPE");
      public static final Enum PRES_OBJECT_TYPE = new Enum("PRES_OBJECT_TYPE");
   }
}
