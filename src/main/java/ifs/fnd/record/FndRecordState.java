package ifs.fnd.record;

import java.io.Serializable;

/**
 * Enumeration representing the response state of a record.
 */
public final class FndRecordState implements Serializable
{
   private final String name;
   /**
    * Ordering ranks states for comparisons: Remove 0, Create 1, Modify 2, Q 3. Ordinal is the
    * state's index in VALUES; the two numbering schemes differ.
    */
   private final int ordering;
   private final int ordinal;

   // Private constructor, see static values for available states.
   private FndRecordState(String name, int ordering, int ordinal)
   {
      this.name = name;
      this.ordering = ordering;
      this.ordinal = ordinal;
   }

   /**
    * @return Record state name, e.g., "Create", "Modify", "Remove", "Q".
    */
   public String getName()
   {
      return name;
   }

   /**
    * @invisible
    */
   @Override
   public String toString()
   {
      return name;
   }

   /**
    * @invisible
    */
   int getOrdinal()
   {
      return ordinal;
   }

   /**
    * Determines if this state has an ordering that is greater than
    * another.
    *
    * @return True if this state has an ordering greater than the
    *         ordering of <em>other</em>, or if <em>other</em> is null.
    */
   public boolean greaterThan(FndRecordState other)
   {
      // A null other counts as lower than every state.
      if (other != null)
         return ordering > other.ordering;
      else
         return true;
   }

   /**
    * Determines if this state has an ordering that is less than
    * another.
    *
    * @return True if this state has an ordering less than the
    *         ordering of <em>other</em>, false if <em>other</em> is
    *         null.
    */
   public boolean lessThan(FndRecordState other)
   {
      // Nothing is less than null, so a null other gives false.
      if (other != null)
         return ordering < other.ordering;
      else
         return false;
   }

   /**
    * Parses the input string to resolve a FndRecordState value,
    * if possible.
    *
    * @param name Name of record state value to be resolved to constant
    *        record state value.
    * @return Constant state, if a match is identified, otherwise null.
    */
   public static FndRecordState parseString(String name)
   {
      // Matching ignores case, so "modify" yields MODIFIED_RECORD. A null or unknown name gives
      // null.
      for (int i = 0; i < VALUES.length; i++)
      {
         FndRecordState state = VALUES[i];
         if (state.getName().equalsIgnoreCase(name))
            return state;
      }
      return null;
   }

   /**
    * @invisible
    */
   static FndRecordState getInstance(int ordinal)
   {
      // Ordinal must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
      return VALUES[ordinal];
   }

   /**
    * Response means to create the record in the database.
    */
   public static final FndRecordState NEW_RECORD = new FndRecordState("Create", 1, 0);

   /**
    * Response means to modify the record in the database.
    */
   public static final FndRecordState MODIFIED_RECORD = new FndRecordState("Modify", 2, 1);

   /**
    * Response means to remove the record from the database.
    */
   public static final FndRecordState REMOVED_RECORD = new FndRecordState("Remove", 0, 2);

   /**
    * Response used to query the server for a record.
    */
   public static final FndRecordState QUERY_RECORD = new FndRecordState("Q", 3, 3);

   /**
    * Must stay below the constants, because static fields initialize in textual order and an
    * earlier array would hold nulls. Each state's array position must equal its ordinal for
    * getInstance to work.
    */
   private static final FndRecordState[] VALUES =
   {
      NEW_RECORD, MODIFIED_RECORD, REMOVED_RECORD, QUERY_RECORD
   };
}
