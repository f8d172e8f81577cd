package ifs.fnd.base;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * DatabaseException is thrown when a database error occurs.
 */

public class DatabaseException extends ApplicationException
{
   /**
    * Kept apart from the inherited error field, which every constructor here sets to
    * DATABASE_ERROR.
    */
   private final ErrorType type;
   private String recordName = null;
   private String extraInfo;

   /**
    * These are the same instances as the ErrorType constants, so == comparison works.
    */
   public static final ErrorType UNIQUE_CONSTRAINT      = ErrorType.UNIQUE_CONSTRAINT;
   public static final ErrorType NULL_VALUE_CONSTRAINT  = ErrorType.NULL_VALUE_CONSTRAINT;
   public static final ErrorType INSTANCE_NOT_FOUND     = ErrorType.INSTANCE_NOT_FOUND;
   public static final ErrorType TABLE_DOES_NOT_EXIST   = ErrorType.TABLE_DOES_NOT_EXIST;
   
   /**
    * Constructor for DatabaseException using a FndTranslatableText.
    *
    * @param msg         The FndTranslatableText whose translation is inserted
    *                    into the error type text
    * @param recordName  A name of the entity where the error occurred
    */
   public DatabaseException(ErrorType errorType, FndTranslatableText msg, String recordName)
   {
      // The template parses into an id and a text. For example, "DBERRUC:Unique index constraint
      // violated. (&1)" gives the text "Unique index constraint violated. (&1)". With no package
      // that text is used untranslated, and &1 becomes msg's translation, or is deleted when msg
      // is null.
      super(new FndTranslatableText(errorType.toString() + ". (&1)"),
            (msg != null) ? msg.translate() : null);
      // Overwrites the APPLICATION_ERROR set by the superclass constructor.
      this.error    = DATABASE_ERROR;
      this.type  = errorType;
      this.recordName = recordName;
   }

   /**
    * Constructor for DatabaseException using a FndTranslatableText.
    *
    * @param msg      The FndTranslatableText whose translation is inserted
    *                 into the error type text
    *
    */
   public DatabaseException(ErrorType errorType, FndTranslatableText msg)
   {
      super(new FndTranslatableText(errorType.toString() + ". (&1)"),
            (msg != null) ? msg.translate() : null);
      this.error    	= DATABASE_ERROR;
      this.type  = errorType;
   }
   /**
    * Constructor for DatabaseException.
    *
    * @param msg  The message that replaces "&1" in the error type text
    * @param recordName A name of the entity where the error occurred
    *
    */
   public DatabaseException(ErrorType errorType, String msg, String recordName)
   {
      // The raw template keeps its "DBERRUC:"-style prefix for getTranslationID. getMessage drops
      // the prefix and formats the rest with msg.
      super(errorType.toString() + ". (&1)", msg);
      this.error    = DATABASE_ERROR;
	  this.type  = errorType;
      this.recordName = recordName;
   }

   /**
    * Constructor for DatabaseException
    *
    * @param msg  The message that replaces "&1" in the error type text
    *
    */
   public DatabaseException(ErrorType errorType, String msg)
   {
      super(errorType.toString() + ". (&1)", msg);
      this.error    	= DATABASE_ERROR;
	  this.type  = errorType;
   }

   /**
    * Set the name of the entity where the error occurred
    *
    * @param recordName  A name of the entity where the error occurred
    *
    */
   public void setRecordName(String recordName)
   {
      this.recordName = recordName;
   }

   /**
    * Fetches the name of the entity where the error occurred
    *
    * @return  A name of the entity where the error occurred
    *
    */
   public String getRecordName()
   {
      // Returns "" when unset; hasRecordName tells unset from empty.
      return (recordName != null) ? recordName : "";
   }

   /**
    * Check if the DatabaseException has a name of the entity where the error occurred
    *
    * @return  true if recordName is set, otherwise false
    *
    */
   public boolean hasRecordName()
   {
      return (recordName != null);
   }

   /**
    * Fetches the error type.
    *
    * @return The error type
    *
    */
   public ErrorType getErrorType()
   {
      return type;
   }

   /**
    Returns a string containing implementation specific status information
    to be parsed by the server-side error reporting logic.
    */
   @Override
   public String getExtraInfo()
   {
      return extraInfo;
   }

   /**
    Sets the extra information.
    */
   public void setExtraInfo(String info)
   {
      extraInfo = info;
   }

   /**
    * Typesafe enumeration. Used in DatabaseException to describe specific database error types.
    */
   public static final class ErrorType implements Serializable
   {
      /** Next available ordinal. */
      private static int nextOrdinal = 0;

      /** Message given in the exception. */
      private final String value;

      /** Assign an ordinal to this error type. */
      private final int ordinal = nextOrdinal++;

      /** Private constructor. */
      private ErrorType(String value)
      {
         this.value = value;
      }

      /** Required so we don't get duplicate ErrorType's when deserializing. */
      private Object readResolve() throws ObjectStreamException
      {
         // Maps a deserialized copy back to the constant with the same ordinal, which keeps ==
         // comparisons valid.
         return VALUES[ordinal];
      }

      /** Resulting string will be logged. */
      @Override
      public String toString()
      {
         return value;
      }

      /**
       * Only the UNIQUE_CONSTRAINT text is recognized. Null and every other string, including the
       * other constants' texts, yield UNKNOWN.
       */
      public static ErrorType parseString(String s)
      {
         if (s == null)
            return UNKNOWN;

         if (s.equals(UNIQUE_CONSTRAINT.toString()))
            return UNIQUE_CONSTRAINT;

         return UNKNOWN;
      }

      /**
       * Ordinals follow declaration order, from UNKNOWN at 0 to TABLE_DOES_NOT_EXIST at 4.
       */
      public static final ErrorType UNKNOWN               = new ErrorType("DBERRUK:Unknown database error type");
      public static final ErrorType UNIQUE_CONSTRAINT     = new ErrorType("DBERRUC:Unique index constraint violated");
      public static final ErrorType NULL_VALUE_CONSTRAINT = new ErrorType("DBERRNONULL:Null value not allowed");
      public static final ErrorType INSTANCE_NOT_FOUND    = new ErrorType("DBERRNOINST:Entity instance not found");
      public static final ErrorType TABLE_DOES_NOT_EXIST  = new ErrorType("DBERRNOTAB:Table or view does not exist");

      /**
       * Each constant's index here must equal its ordinal, because readResolve looks it up by
       * position.
       */
      private static final ErrorType[] VALUES = {UNKNOWN, UNIQUE_CONSTRAINT, NULL_VALUE_CONSTRAINT, INSTANCE_NOT_FOUND, TABLE_DOES_NOT_EXIST};

   }

}
