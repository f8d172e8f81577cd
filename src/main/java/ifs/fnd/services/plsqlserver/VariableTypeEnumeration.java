/*
 * Wraps a closed pair of tags in an FndEnumeration attribute, backed by a nested singleton Enum
 * that numbers its instances in declaration order. The static list of instances serves
 * case-insensitive parsing and keeps identity across serialization. toEnumerationView publishes
 * the pair as a view named VARIABLE_TYPE.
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

public class VariableTypeEnumeration extends FndEnumeration
{
   /**
    * Creates a new FndEnumeration object.
    */
   public VariableTypeEnumeration()
   {
   }

   public VariableTypeEnumeration(String initializer)
   {
      super(initializer);
   }

   public VariableTypeEnumeration(FndAttributeMeta attrMeta)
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
      // Null or empty input stores null and still marks the attribute set. A tag outside the list
      // throws ParseException before value is touched.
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

   public int compareTo(VariableTypeEnumeration attr)
   {
      // Compares positions: BIND_VARIABLE against ATTRIBUTE_NAME yields 1 - 0 = 1.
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
         fev.name.setValue("VARIABLE_TYPE");
      }
      catch (ApplicationException e)
      {
         throw new IfsRuntimeException(e, "");
      }
      fev.addValue("ATTRIBUTE_NAME", "Attribute_Name");
      fev.addValue("BIND_VARIABLE", "Bind_Variable");

      return fev;
   }

   public static final Enum ATTRIBUTE_NAME = Enum.ATTRIBUTE_NAME;
   public static final Enum BIND_VARIABLE = Enum.BIND_VARIABLE;

   public static final class Enum implements Serializable
   {
      private Enum(String tag)
      {
         this.value = tag;
         entries.add(this);
      }

      private Object readResolve()
      {
         // Returns the loaded instance with the same ordinal instead of the deserialized copy,
         // keeping one object per tag.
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
       * Taken before the constructor body runs, so ATTRIBUTE_NAME gets 0 and BIND_VARIABLE gets 1,
       * matching their indexes in entries.
       */
      private final int ordinal = nextOrdinal++;

      /**
       * These must stay after entries and nextOrdinal, because static initialization follows
       * source order.
       */
      public static final Enum ATTRIBUTE_NAME = new Enum("ATTRIBUTE_NAME");
      public static final Enum BIND_VARIABLE = new Enum("BIND_VARIABLE");
   }
}
