package ifs.fnd.record.serialization;

/**
 * The buffer markers are control codes 14 to 28. FndTokenReader treats exactly this set as
 * delimiters, so a new marker must be added to both of its switch statements. Any of these
 * characters inside a value splits the token.
 */
public class FndSerializeConstants
{
   // The charset to use for all buffers
   public static final String BUFFER_CHARSET = "UTF-8";

   // Character delimiter markers to be used in the buffer
   public static final char ACTION_MARKER          = (char)28;
   /**
    * Every marker must be distinct, because a reader tells tokens apart only by which marker
    * precedes them.
    */
   public static final char BEGIN_BUFFER_MARKER    = (char)27;
   public static final char END_BUFFER_MARKER      = (char)26;
   public static final char HEAD_MARKER            = (char)25;
   public static final char NAME_MARKER            = (char)24;
   public static final char TYPE_MARKER            = (char)23;
   public static final char STATUS_MARKER           = (char)22;
   public static final char VALUE_MARKER           = (char)21;
   public static final char NULL_VALUE_MARKER      = (char)20;
   public static final char NO_VALUE_MARKER        = (char)19;
   public static final char INVALID_VALUE_MARKER   = (char)18;
   public static final char COUNT_MARKER           = (char)17;
   public static final char CHANGED_VALUE_MARKER   = (char)16;
   public static final char UNCHANGED_VALUE_MARKER = (char)15;
   public static final char IDENTITY_MARKER        = (char)14;

   // Character used to mark binary (non-text) token data
   public static final char BINARY_INDICATOR = '!';

   // The Tag used in XML for simple condition data
   public static final String SIMPLE_CONDITION_TAG = "__SIMPLE";
   // The Tag used in XML for compound condition data
   public static final String COMPOUND_CONDITION_TAG = "__COMPOUND";
   // The Tag used in XML for detail condition data
   public static final String DETAIL_CONDITION_TAG = "__DETAIL";

   // Tag used in XML for attribute or row data
   public static final String DATA_TAG = "DATA";
   
   //Value interpretation modes
   /**
    * Input should be interpreted as a simple HEX string consisting of 2 pair of 0 to F representing each BYTE
    */
   public final static int ENCODING_HEX = 1;
   /**
    * Input should be interpreted as a Base64 string
    */
   public final static int ENCODING_B64 = 2;

   // Markers used internally to denote query and exclude actions on fields and rows
   public final static String QUERY_MARKER = "Q";
   public final static String EXCLUDE_MARKER = "X";

   // Marker defining a dirty attribute
   public final static String DIRTY_MARKER = "*";

   public final static String MANDATORY_MARKER = "M";
   public final static String UPDATE_NOT_ALLOWED_MARKER = "N";
   public final static String DEFAULTING_ACTION = "D";
   public final static String REMOVE_NOT_ALLOWED = "R";

   // The possible types of body when passing records
   public final static int BODY_TYPE_BUF = 0;
   /**
    * FndSerializationUtil tests only for BODY_TYPE_XML, so every other body type means the buffer
    * format.
    */
   public final static int BODY_TYPE_XML = 1;
}
