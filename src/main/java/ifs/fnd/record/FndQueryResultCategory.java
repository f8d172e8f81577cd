/*
 * Defines a fixed set of result categories (include, exclude and aggregates) as singletons
 * numbered in declaration order, with lookup by text or number and deserialization mapped back to
 * the same singletons.
 */
package ifs.fnd.record;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class FndQueryResultCategory
    implements Serializable
{

   /**
    * Must stay above the constants so numbering starts at zero: INCLUDE gets 0, EXCLUDE 1, and so
    * on up to COUNT at 6.
    */
   private static int nextOrdinal = 0;

   private String bufFormat;
   private int ordinal = nextOrdinal++;

   private FndQueryResultCategory(String format)
   {
      bufFormat = format;
   }

   /**
    * Returns the canonical instance so identity comparisons keep working after deserialization.
    */
   private Object readResolve() throws ObjectStreamException
   {
      return VALUES[ordinal];
   }

   public String toString()
   {
      return bufFormat;
   }

   int getOrdinal()
   {
      return ordinal;
   }

   static FndQueryResultCategory getInstance(String s)
   {
      if (s == null || "".equals(s))
         return INCLUDE;
      // MAX is tested before the single X because "MAX" contains an X and would otherwise map to
      // EXCLUDE.
      if (s.indexOf("MAX") != -1)
         return MAX;
      if (s.indexOf('X') != -1)
         return EXCLUDE;
      if (s.indexOf("MIN") != -1)
         return MIN;
      if (s.indexOf("SUM") != -1)
         return SUM;
      if (s.indexOf("AVG") != -1)
         return AVG;
      if (s.indexOf("COUNT") != -1)
         return COUNT;
      return INCLUDE;
   }

   static FndQueryResultCategory getInstance(int ordinal)
   {
      return VALUES[ordinal];
   }

   public static final FndQueryResultCategory INCLUDE = new FndQueryResultCategory("");

   public static final FndQueryResultCategory EXCLUDE = new FndQueryResultCategory("X");

   public static final FndQueryResultCategory MIN = new FndQueryResultCategory("MIN");

   public static final FndQueryResultCategory MAX = new FndQueryResultCategory("MAX");

   public static final FndQueryResultCategory SUM = new FndQueryResultCategory("SUM");

   public static final FndQueryResultCategory AVG = new FndQueryResultCategory("AVG");

   public static final FndQueryResultCategory COUNT = new FndQueryResultCategory("COUNT");

   /**
    * Must list the constants in declaration order, since the ordinal is used as the index.
    */
   private static final FndQueryResultCategory VALUES[] =
   {
      INCLUDE, EXCLUDE, MIN, MAX, SUM, AVG, COUNT
   };

}
