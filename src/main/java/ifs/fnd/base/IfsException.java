package ifs.fnd.base;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
   An IfsException is the base class for Ifs checked exceptions.
   An IfsException has a description and parameters to be used in the description string '&1'...
*/
public abstract class IfsException extends Exception
{
   /** 
       Exception type which is used for user application exceptions.
   */
   public static final String APPLICATION_ERROR              = "APP_ERROR";

   /** 
       Exception type which is used for fatal system errors.
   */
   public static final String SYSTEM_ERROR                   = "SYS_ERROR";

   /** 
       Exception type which is used for data parsing errors.
   */
   public static final String PARSE_ERROR                    = "PARSE_ERROR";

   /** 
       Exception type which is used for JSON data parsing errors.
   */
   public static final String JSON_ERROR                     = "JSON_ERROR";

   /** 
       Exception type which is used for security errors (not authorized operation).
   */
   public static final String SECURITY_ERROR                 = "SECURITY";

   /** 
       Exception type which can be use for representing a custom application decision. 
       Used for the manual decision framework implementation.
   */
   public static final String MANUAL_DECISION                = "DECISION";

   /** 
       Exception type used when the type is not known.
   */
   public static final String UNKNOWN                        = "UNKNOWN";

   /** 
       Exception type which is used for validation errors.
   */
   public static final String VALIDATION_ERROR               = "VALIDATION_ERROR";

   /** 
       Exception type used for server side database error.
   */
   public static final String DATABASE_ERROR                 = "DATABASE_ERROR";

   /** 
       Used to indicate the the user canceled an operation.
   */
   public static final String USER_ABORT                     = "USER_ABORT";

   /** 
       Exception type which is used for encryption errors.
    */
   public static final String ENCRYPTION_ERROR               = "ENCRYPTION_ERROR";

   /** 
       Exception type which is used when a license violation has occurred. 
   */
   public static final String LICENSE_VIOLATION_ERROR        = "LICENSE_VIOLATION_ERROR";
   
   /**
       Exception type which is used when a transaction ID mismatch occurred.
   */
   public static final String TRANSACTION_ID_MISMATCH_ERROR  = "TRANSACTION_ID_MISMATCH_ERROR";

   /**
    Exception type which is used when the connection has been destroyed 
    */
   public static final String CONNECTION_DESTROYED_ERROR  = "CONNECTION_DESTROYED_ERROR";
   
   /**
      The type of exception.
   */
   protected String error;

   /**
    * Set only by the String constructors. Translatable messages are formatted at construction and
    * leave this null.
    */
   private String[] params;
   
   protected IfsException(String error, FndTranslatableText msg, String... params)
   {
      // Translated now, in the current context; getMessage still passes the result through
      // FndTranslation.
      super((msg != null) ? msg.translate(params) : null);
      this.error = error;
   }

   protected IfsException(Throwable cause, String error, FndTranslatableText msg, String... params)
   {
      // The cause is attached afterwards because the message-only super constructor is used.
      this(error, msg, params);
      initCause(cause);
   }

   protected IfsException(String error, String msg, String... params)
   {
      super(msg);
      this.error = error; 
      this.params = params;
   }

   protected IfsException(Throwable cause, String error, String msg, String... params)
   {
      this(error, msg, params);
      initCause(cause);
   }

   /**
    * Removes a leading "KEY:" and applies params on every call. super.getMessage keeps the raw
    * text for getTranslationID.
    */
   @Override
   public String getMessage()
   {
      return FndTranslation.translate(super.getMessage(), params);
   }     
   
   /**
      Return the type.
   */
   public String getType()
   {
      return error;
   }

   /**
      Returns the exception specific extended information string, if the
      implementation has created one. The extended information string
      contains implementation specific status information to be parsed by
      the client-side error reporting logic. The contents of the extended
      information string depends on implementation and report type. Returns
      <b>null</b> if not implemented.
   */
   public String getExtraInfo()
   {
      return null;
   }

   /**
      Cleans up the input text (which is usually super.getMessage())
      and extracts out the first part which is expected to be a translation ID.
      This translation ID is returned in here.
      In the case where an ORA or other internal error occurs, the translation
      ID maight not always be relevant, but will in most case provide some useful
      context information.
   */
   protected final String getTranslationID()
   {
      String extraInfo = getExtraInfo();
      // Raw message, so any key prefix is still present.
      String message = super.getMessage();

      String translationId = "";

      // Extra info is checked first.
      if (extraInfo != null)
         translationId = extractId(extraInfo);

      // If we have no id at this point, we use super.getMessage() instead.
      if (translationId.length() == 0 && message != null)
         translationId = extractId(message);

      return translationId;
   }

   /**
    * "DBERRUC:Unique..." gives "DBERRUC", and "ORA-1: Abc.Def: text" gives "Abc.Def". A non-ORA
    * key may hold only A-Z, 0-9 and '_' before the first ':'; otherwise the result is "".
    */
   private String extractId(String message)
   {
      Pattern p;

      if (message.startsWith("ORA-"))
         p = Pattern.compile("^ORA-\\d*: ?(\\w*\\.\\w*): ?.*");
      else
         p = Pattern.compile("^([A-Z0-9_]*):");

      Matcher m = p.matcher(message);
      return m.find() ? m.group(1) : "";
   }
   
 
}
