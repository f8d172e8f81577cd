package ifs.fnd.record;

import java.io.Serializable;

@SuppressWarnings("serial")
public final class FndStereotypeFilter extends FndFilter implements Serializable
{
   private String joinWhere;
   private String[][] insertColumns;

   public FndStereotypeFilter(String modelName, String name, String headFromString, String whereString,
		           String joinWhere, String[][] insertColumns)
   {
      // The first four arguments are handled by FndFilter.
      super(modelName, name, headFromString, whereString);

      this.joinWhere = joinWhere;

      // Kept as the same array without copying, so changes made by the caller show through
      // getInsertColumns.
      this.insertColumns = insertColumns;
   }

   //
   // Get array with inserted column definitions:
   //
   public String[][] getInsertColumns()
   {
      return insertColumns;
   }

   //
   // Get where string to join detail and master tables:
   //
   public String getJoinWhere()
   {
      return joinWhere;
   }
}
