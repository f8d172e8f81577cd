/*
 * Keeps a registry of named reference categories, EXISTS_IN and NOT_EXISTS_IN, each added by its
 * own constructor, so that a name can be looked up and mapped to its SQL keyword.
 */
package ifs.fnd.record;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for categories of query references.
 */
public class FndQueryReferenceCategory {

   private String      name;
   /**
    * Declared before the constants so the list already exists when their constructors add to it.
    */
   private static List<FndQueryReferenceCategory> categories = new ArrayList<>();

   FndQueryReferenceCategory(String name)
   {
      this.name = name;
      categories.add(this);
   }

   public String toString()
   {
      return name;
   }

   public String toSqlString()
   {
      if (this == EXISTS_IN)
         return "EXISTS";
      else if (this == NOT_EXISTS_IN)
         return "NOT EXISTS";
      else
         return null;
   }

   private String getCategoryName()
   {
      return name;
   }

   /**
    * Searches linearly by exact name and returns null for an unknown or null name.
    */
   public static FndQueryReferenceCategory toQueryReferenceCategory(String name)
   {
      for (int i = 0; i < categories.size(); i++) {
         FndQueryReferenceCategory cat = categories.get(i);
         if (cat.getCategoryName().equals(name))
            return cat;
      }
      return null;
   }

   public static final FndQueryReferenceCategory EXISTS_IN = new FndQueryReferenceCategory("EXISTS_IN");

   public static final FndQueryReferenceCategory NOT_EXISTS_IN = new FndQueryReferenceCategory("NOT_EXISTS_IN");

}
