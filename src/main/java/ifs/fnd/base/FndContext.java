/*
 * Holds the per-thread request context that travels with each server call: top-level attributes
 * plus named records, chiefly FND_CONTEXT for system settings, APP_CONTEXT and ERROR. The whole
 * context is written to and read from a delimited token stream. Static accessors find the thread's
 * context through a ThreadLocal, create one from the framework on first use, and then delegate to
 * instance methods. Setters create their attribute inside FND_CONTEXT on first use and keep a
 * field pointing at it, and parse rebinds those fields from an incoming FND_CONTEXT. Debug flags
 * in a DEBUG sub-record set the thread logger levels, and logged text collects in a buffer that is
 * copied into the DEBUG record's OUTPUT attribute before formatting.
 */
package ifs.fnd.base;

import ifs.fnd.base.capability.ApplicationCapability;
import ifs.fnd.capability.CapabilitySet;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.internal.FndRecordInternals;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.log.LoggerOutput;
import ifs.fnd.log.ThreadLoggers;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAbstractString;
import ifs.fnd.record.FndAlpha;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeType;
import ifs.fnd.record.FndBoolean;
import ifs.fnd.record.FndInteger;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.FndStorageType;
import ifs.fnd.record.FndText;
import ifs.fnd.record.IFndCustomFieldProvider;
import ifs.fnd.record.serialization.FndAutoString;
import ifs.fnd.record.serialization.FndByteArrayTokenReader;
import ifs.fnd.record.serialization.FndRecordFormat;
import ifs.fnd.record.serialization.FndRecordSerialization;
import ifs.fnd.record.serialization.FndTokenReader;
import ifs.fnd.record.serialization.FndTokenWriter;
import ifs.fnd.sf.FndUserFeedback;
import ifs.fnd.util.IoUtil;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Java serialization is routed through format and parse by writeObject and readObject, so the
 * object stream carries the same token text used for calls, followed by the security bytes.
 */
public abstract class FndContext implements FndRecordSerialization, Serializable {

   /**
    * Top-level records in the order format writes them; setContextRecord and findRecord replace
    * same-named entries instead of adding duplicates.
    */
   protected List<FndAbstractRecord> records = new ArrayList<>();
   /**
    * Top-level attributes, written before any record; STATUS is inserted at index 0 and BODY_TYPE
    * is appended here rather than placed in FND_CONTEXT.
    */
   protected List<FndAttribute> attributes = new ArrayList<>();
   /**
    * These record fields are shortcuts into records or into FND_CONTEXT's child records, and must
    * be rebound whenever parse replaces the record that holds them, which the FND_CONTEXT branch
    * of parse does.
    */
   protected FndRecord appContext;
   protected FndRecord sysContext;
   protected FndRecord errormsg;
   protected FndRecord userInfo;
   protected FndRecord warningmsg;

   protected FndRecord debugInfo;
   protected FndRecord counters;
   protected FndRecord callRouting;
   /**
    * Each attribute field points at an attribute inside FND_CONTEXT, except bodyType, which lives
    * in attributes; null means the attribute was never set or was absent from the last parsed
    * FND_CONTEXT.
    */
   protected FndAttribute serializationMode;
   protected FndAttribute runAs;
   protected FndAttribute domain;
   protected FndAttribute language;
   protected FndAttribute locale;
   protected FndAttribute interactiveMode;
   protected FndAttribute bodyType;
   protected FndAttribute requestId;
   protected FndAttribute plsqlDebugger;
   protected FndAttribute sqlTrace;
   protected FndAttribute operation;
   protected FndAttribute encodeBinaryValues;
   protected FndAttribute showStack;
   protected FndAttribute clientId;
   protected FndAttribute clientStatistics;
   protected FndAttribute clientTracing;
   /**
    * Transient fields are not part of the formatted text, so they are not carried through format
    * and parse.
    */
   private transient FndRecordFormat.SerializationTarget serializationTarget = FndRecordFormat.SERVER;
   protected transient Locale javaLocale;
   protected transient String directoryId;
   private FndAttribute status = null;
   private transient String taskId = null;
   /**
    * Set to 1 by parse when an incoming BODY_TYPE is XML; otherwise it stays 0.
    */
   private int externalBodyType = 0;

   /**
    * Raw bytes written by writeObject as a separate object after the token text, and read back the
    * same way.
    */
   protected byte[] fndSecurityData;

   private FndStorageType storageType = FndStorageType.STANDARD_STORAGE;

   /**
    * Created lazily for each context with Locale.US, using the pattern constants below.
    */
   private SimpleDateFormat dateFormat;
   private SimpleDateFormat timeFormat;
   private SimpleDateFormat timestampFormat;
   private SimpleDateFormat xmlTimeFormat;
   private SimpleDateFormat xmlTimestampFormat;

   private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
   private static final String DEFAULT_TIME_FORMAT = "HH.mm.ss";
   private static final String DEFAULT_XML_TIME_FORMAT = "HH:mm:ss";
   private static final String DEFAULT_TIMESTAMP_FORMAT = "yyyy-MM-dd-HH.mm.ss";
   private static final String DEFAULT_XML_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

   private SimpleDateFormat debugDateFormat;
   private static final String DEFAULT_DEBUG_TIME_FORMAT = "HH:mm:ss.SSS";

   /**
    * Collects text from appendDebugLine and from loggerOutput; setDebugOutToContext copies it into
    * DEBUG.OUTPUT.
    */
   private FndAutoString debugOutBuffer = new FndAutoString();

   private IFndCustomFieldProvider customFieldProvider = null;

   private FndAttribute encryptionEnabled;

   /**
    * Status values; getStatus returns UNKNOWN while no status is set.
    */
   public static final String ERROR = "ERROR";
   public static final String DONE = "DONE";
   public static final String UNKNOWN = "UNKNOWN";

   /**
    * The only serialization modes that validateSerializationMode accepts; getSerializationMode
    * defaults to ALL.
    */
   public static final String ALL = "ALL";
   public static final String DIFF = "DIFF";

   /**
    * Values for implementationMode; a new or deserialized context starts as SERVER.
    */
   public static final int ONLINE_CLIENT = 1;
   public static final int OFFLINE_CLIENT = 2;
   public static final int SERVER = 3;
   private int implementationMode = SERVER;

   /**
    * Unchecked wrapper that only this class can construct.
    */
   public static class InvalidPropertiesException extends RuntimeException {
      private InvalidPropertiesException(Throwable cause) {
         super(cause);
      }
   }

   /**
    * Registered with the thread loggers by setThreadLoggers; it drops messages unless the DEBUG
    * record has an OUTPUT attribute.
    */
   private LoggerOutput loggerOutput = msg -> {
       if (isdebugOn()) debugOutBuffer.append(msg);
   };

   /**
    * No default fields are written. The context is formatted as UTF-8 tokens directly onto the
    * object stream, and the security bytes follow as an object, so readObject can take the text
    * first and the object second.
    */
   private void writeObject(ObjectOutputStream out) throws IOException {
      Logger log = LogMgr.getClassLogger(Serializable.class);
      try {
         BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
         FndTokenWriter writer = new FndTokenWriter(bw);
         format(writer);
         // The flush must happen before writeObject, or buffered text would land after the
         // security data.
         bw.flush();
         out.writeObject(fndSecurityData);
      } catch (ParseException e) {
         throw new IOException("Serialization of FndContext failed: " + e.getMessage(), e);
      }
      if (log.debug) log.debug("FndContext serialized.");
   }

   /**
    * defaultReadObject is not called and field initializers do not run on deserialization, so the
    * lists, the buffer, the logger output, the storage type and the mode are rebuilt here before
    * parse fills them.
    */
   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      Logger log = LogMgr.getClassLogger(Serializable.class);
      try {
         records = new ArrayList<FndAbstractRecord>();
         attributes = new ArrayList<FndAttribute>();
         debugOutBuffer = new FndAutoString();
         loggerOutput = msg -> {
            if (isdebugOn()) debugOutBuffer.append(msg);
         };
         storageType = FndStorageType.STANDARD_STORAGE;
         implementationMode = SERVER;
         // The bytes are read up to the security data, so that length-prefixed tokens, which
         // count UTF-8 bytes, can be read.
         ByteArrayOutputStream text = new ByteArrayOutputStream();
         IoUtil.copy(in, text);
         parse(new FndByteArrayTokenReader(text.toByteArray()));
         fndSecurityData = (byte[]) in.readObject();
      } catch (ParseException e) {
         throw new IOException("Deserialization of FndContext failed: " + e.getMessage(), e);
      }
      if (log.debug) log.debug("FndContext deserialized.");
   }

   /**
    * One context per thread; the initial value of null lets getCurrentContext detect a thread that
    * has none yet.
    */
   private static final ThreadLocal<Object> currentContext = new ThreadLocal<Object>() {
      protected synchronized Object initialValue() {
         return null;
      }
   };

   /**
    * Creates the thread's context through the framework on first access and stores it, so later
    * calls on the same thread return the same object until setCurrentContext or
    * clearCurrentContext changes it.
    */
   public static FndContext getCurrentContext() {
      FndContext ctx = (FndContext) currentContext.get();
      if (ctx == null) {
         ctx = FndFramework.getFramework().newContext();
         setCurrentContext(ctx);
      }
      Logger log = getClassLogger();
      if (log.debug) log.debug("Current FndContext is: (&1)", ctx.hashCode());
      return ctx;
   }

   /**
    * Setting null first detaches the old context's buffer output from the thread loggers and
    * resets LogMgr, so later log text no longer reaches the discarded context's buffer.
    */
   public static void setCurrentContext(FndContext ctx) {
      if (ctx == null) {
         FndContext c = (FndContext) currentContext.get();
         LogMgr.getThreadLoggers().unregisterLoggerOutput(c == null ? null : c.loggerOutput);
         LogMgr.reset();
      }
      Logger log = getClassLogger();
      if (log.debug) log.debug("Setting new current context (&1)", ctx == null ? "null" : (ctx.hashCode()+""));
      currentContext.set(ctx);
   }

   /**
    * Also clears the thread loggers; the next getCurrentContext on this thread creates a fresh
    * context.
    */
   public static void clearCurrentContext() {
      setCurrentContext(null);
      LogMgr.clearThreadLoggers();
   }

   /**
    * On creation STATUS goes first among the top-level attributes, so format writes it before any
    * other attribute; later calls only change its value.
    */
   private void setStatus(String value) {
      if (status == null) {
         status = new FndText("STATUS", value);
         attributes.add(0, status);
      }
      else
         FndAttributeInternals.internalSetValue(status, value);
   }

   /**
    * Builds a fresh ERROR record and replaces any ERROR record already in records, so a context
    * holds one error at a time; SEVERITY is always 1 and errormsg is repointed.
    */
   public void setErrorMessage(String name, String category, String message) {
      FndRecord error = new FndRecord(ERROR);
      error.add("CATEGORY", category);
      error.add("MESSAGE", message);
      error.add("NAME", name);
      error.add("SEVERITY", "1");
      setContextRecord(records, error);
      errormsg = error;
   }

   /**
    * Follows the same replacement rule as the other overload, with NAME empty and the other fields
    * taken from the exception.
    */
   public void setErrorMessage(IfsException e) {
      FndRecord error = new FndRecord(ERROR);
      error.add("CATEGORY", e.getType());
      error.add("MESSAGE", e.getMessage());
      error.add("NAME", "");
      error.add("SEVERITY", "1");
      error.add("EXTRAINFO", e.getExtraInfo());
      error.add("TRANSLATIONID", e.getTranslationID());

      // Stack lines are added only when SHOW_STACK is TRUE and the exception is a SystemException;
      // each non-null frame becomes a line starting with three spaces and "at".
      if (getShowStack() && (e instanceof SystemException)) {
         StringBuilder detailValue = new StringBuilder();
         for (int i = 0; i < e.getStackTrace().length; i++) {
            StackTraceElement element = e.getStackTrace()[i];
            if (element != null) {
               if (i > 0)
                  detailValue.append("\n");
               detailValue.append("   at ").append(element.toString());
            }
         }
         error.add("STACKTRACE", detailValue.toString());
      }
      // Only the cause's message is kept, not its stack.
      if (e.getCause() != null) {
         error.add("CAUSE", e.getCause().getMessage());
      }
      // Subclass hook; the base version returns null, so then no details record is attached.
      FndRecord details = getPlsqlErrorDetails();
      if (details != null) {
         FndRecordInternals.addRecord(error, details);
      }
      setContextRecord(records, error);
      errormsg = error;
   }

   /**
    * Reads MESSAGE from the current ERROR record and returns null when no error was set or parsed
    * or the attribute is missing; the two getters below apply the same rule to CATEGORY and
    * EXTRAINFO.
    */
   public String getErrorMessage() {
      if (errormsg == null)
         return null;
      FndAttribute msg = errormsg.getAttribute("MESSAGE");
      if (msg != null)
         return msg.toString();
      else
         return null;
   }

   public String getErrorType() {
      if (errormsg == null)
         return null;
      FndAttribute msg = errormsg.getAttribute("CATEGORY");
      if (msg != null)
         return msg.toString();
      else
         return null;
   }

   public String getErrorExtraInfo() {
      if (errormsg == null)
         return null;
      FndAttribute msg = errormsg.getAttribute("EXTRAINFO");
      if (msg != null)
         return msg.toString();
      else
         return null;
   }

   /**
    * Both overloads append to the current thread's context; a null translatable text adds a null
    * message.
    */
   public static void addUserInfo(String text) {
      getCurrentContext().addUserInfoActual(text);
   }

   public static void addUserInfo(FndTranslatableText text) {
      getCurrentContext().addUserInfoActual(text != null ? text.translate() : null);
   }

   /**
    * USER_INFO is created once as a child record of FND_CONTEXT, and every call adds another msg
    * attribute, so messages accumulate in call order.
    */
   private void addUserInfoActual(String text) {

      FndRecord sysCtx = getSysContext();
      if (userInfo == null) {
         userInfo = new FndRecord("USER_INFO");
         setContextRecord(FndRecordInternals.getRecords(sysCtx), userInfo);
      }
      userInfo.add("msg", text);
   }

   /**
    * Creates FND_CONTEXT on first use and appends it to records; every setter below relies on this
    * to host its attribute.
    */
   public FndRecord getSysContext() {
      if (sysContext == null) {
         sysContext = new FndRecord("FND_CONTEXT");
         records.add(sysContext);
      }
      return sysContext;
   }

   /**
    * Counters exist only while debug output is on and are created once; CORBA_CALL starts at -1,
    * while the two SQL counters start at 0.
    */
   private void setCounters() {
      if (debugOn() && counters == null) {
         counters = new FndRecord("COUNTERS");
         counters.add("SQL_STATEMENT", 0L);
         counters.add("SQL_FETCH", 0L);
         counters.add("CORBA_CALL", -1L);
         FndRecordInternals.addRecord(getSysContext(), counters);
      }

   }

   static void increaseCounter(String type, int value) {
      getCurrentContext().incCounter(type, value);
   }

   /**
    * Adds value to the named counter by parsing its text as a long, for example 3 plus 2 stores 5;
    * an unknown type is ignored, and nothing happens while debug is off.
    */
   private void incCounter(String type, int value) {
      if (debugOn()) {
         setCounters();
         FndAttribute counter = counters.getAttribute(type);
         if (counter != null)
            FndAttributeInternals.internalSetValue(counter, String.valueOf(Long.parseLong(counter.toString()) + value));
      }
   }

   static boolean debugOn() {
      return getCurrentContext().isdebugOn();
   }

   /**
    * Debug counts as on exactly when a DEBUG record with an OUTPUT attribute exists; category
    * flags without OUTPUT do not turn it on.
    */
   public boolean isdebugOn() {
      if (debugInfo == null)
         return false;
      return (debugInfo.getAttribute("OUTPUT") != null);
   }

   public static String getTaskId() {
      return getCurrentContext().currentTaskId();
   }

   /**
    * Generated once per context from a random non-negative int below Integer.MAX_VALUE, written as
    * upper-case hex and left-padded to 8 characters; for example, 255 gives FF, and replacing
    * positions 6 to 8 of 00000000 yields 000000FF.
    */
   private String currentTaskId() {
      if (taskId == null) {
         taskId = Integer.toHexString((new Random()).nextInt(Integer.MAX_VALUE)).toUpperCase();
         if (taskId.length() < 8)
            taskId = (new StringBuilder("00000000")).replace(8 - taskId.length(), 8, taskId).toString();
      }
      return taskId;
   }

   static void addDebugLine(StringBuilder text) {
      getCurrentContext().appendDebugLine(text);
   }

   /**
    * Text is dropped when debug is off or the line is null.
    */
   private void appendDebugLine(StringBuilder text) {
      if (debugOn())
         if (text != null)
            debugOutBuffer.append(text.toString());
   }

   public boolean isDebuggingAllowed() {
      return true;
   }

   /**
    * Overwrites OUTPUT with the whole buffer, so the attribute always mirrors everything logged so
    * far rather than only the newest part.
    */
   private void setDebugOutToContext() {
      if (isdebugOn() && isDebuggingAllowed()) {
         FndAttribute output = debugInfo.getAttribute("OUTPUT");
         FndAttributeInternals.internalSetValue(output, debugOutBuffer.toString());
      }
   }

   /**
    * A category counts as on if its attribute exists in DEBUG, whatever its value.
    */
   private boolean isDebugOnIn(String cat) {
      return (debugInfo != null && debugInfo.getAttribute(cat) != null);
   }

   /**
    * Returns the raw text of any DEBUG attribute, or null when there is no DEBUG record or no such
    * attribute.
    */
   public String getPlsqlDebugFlag(String name) {
      if (debugInfo != null) {
         FndAttribute attr = debugInfo.getAttribute(name);
         if (attr != null)
            return attr.toString();
      }
      return null;
   }

   public static boolean debugDbAccess() {
      return getCurrentContext().isDebugOnIn("DB_ACCESS");
   }

   public static boolean debugStubArguments() {
      return getCurrentContext().isDebugOnIn("STUB_ARGUMENTS");
   }

   public static boolean debugSkeletonArguments() {
      return getCurrentContext().isDebugOnIn("SKELETON_ARGUMENTS");
   }

   public static boolean debugCallSequence() {
      return getCurrentContext().isDebugOnIn("CALL_SEQUENCE");
   }

   public static boolean debugApplicationCode() {
      return getCurrentContext().isDebugOnIn("APPLICATION_CODE");
   }

   /**
    * Turning on creates DEBUG under FND_CONTEXT and its OUTPUT attribute if needed, then adds the
    * category as TRUE, or all five categories when cat is null, without touching existing entries.
    * Turning off with a null cat removes the whole DEBUG record, which also ends debug output;
    * with a category it removes only that attribute. Logger levels are recomputed in every case.
    */
   private void setDebugFlag(String cat, boolean on) {
      if (on) {
         if (debugInfo == null) {
            debugInfo = new FndRecord("DEBUG");
            FndRecordInternals.addRecord(getSysContext(), debugInfo);
         }
         if (debugInfo.getAttribute("OUTPUT") == null)
            FndRecordInternals.add(debugInfo, new FndText("OUTPUT", ""));
         if (cat == null) {
            if (debugInfo.getAttribute("APPLICATION_CODE") == null)
               FndRecordInternals.add(debugInfo, new FndBoolean("APPLICATION_CODE", Boolean.TRUE));
            if (debugInfo.getAttribute("CALL_SEQUENCE") == null)
               FndRecordInternals.add(debugInfo, new FndBoolean("CALL_SEQUENCE", Boolean.TRUE));
            if (debugInfo.getAttribute("DB_ACCESS") == null)
               FndRecordInternals.add(debugInfo, new FndBoolean("DB_ACCESS", Boolean.TRUE));
            if (debugInfo.getAttribute("SKELETON_ARGUMENTS") == null)
               FndRecordInternals.add(debugInfo, new FndBoolean("SKELETON_ARGUMENTS", Boolean.TRUE));
            if (debugInfo.getAttribute("STUB_ARGUMENTS") == null)
               FndRecordInternals.add(debugInfo, new FndBoolean("STUB_ARGUMENTS", Boolean.TRUE));
         } else if (debugInfo.getAttribute(cat) == null)
            FndRecordInternals.add(debugInfo, new FndBoolean(cat, Boolean.TRUE));
      } else if (debugInfo == null) {
         // Nothing is on, so there is nothing to turn off.
      } else if (cat == null) {
         FndRecordInternals.getRecords(sysContext).remove(debugInfo);
         debugInfo = null;
      } else {
         FndAttribute attr = debugInfo.getAttribute(cat);
         if (attr != null)
            FndRecordInternals.remove(debugInfo, attr);
      }
      setThreadLoggers();
   }

   public void setDebugAll(boolean on) {
      setDebugFlag(null, on);
   }

   public void setDebugApplicationCode(boolean on) {
      setDebugFlag("APPLICATION_CODE", on);
   }

   public void setDebugCallSequence(boolean on) {
      setDebugFlag("CALL_SEQUENCE", on);
   }

   public void setDebugDbAccess(boolean on) {
      setDebugFlag("DB_ACCESS", on);
   }

   public void setDebugSkeletonArguments(boolean on) {
      setDebugFlag("SKELETON_ARGUMENTS", on);
   }

   public void setDebugStubArguments(boolean on) {
      setDebugFlag("STUB_ARGUMENTS", on);
   }

   /**
    * Refreshes OUTPUT from the buffer before reading it; returns null when debug is off.
    */
   public String getDebugOutput() {
      setDebugOutToContext();
      if (isdebugOn()) {
         return debugInfo.getAttribute("OUTPUT").toString();
      }
      return null;
   }

   public static void debugContext(Logger log) {
      getCurrentContext().debug(log);
   }

   /**
    * Builds a diagnostic FND_CONTEXT snapshot from the attributes that have values, all records
    * and the transient fields as text, and nests it under rec. The loops do their work in the
    * update clause, so their bodies are empty.
    */
   protected void debugToRecord(FndRecord rec) {
      FndRecord ctx = new FndRecord("FND_CONTEXT");

      for (Iterator iter = attributes.iterator(); iter.hasNext(); addToDebugRecord((FndAttribute) iter.next(), ctx)) ;
      for (Iterator iter = records.iterator(); iter.hasNext(); addToDebugRecord((FndAbstractRecord) iter.next(), ctx)) ;
      addToDebugRecord(serializationTarget, "SERIALIZATION_TARGET", ctx);
      addToDebugRecord(javaLocale, "JAVA_LOCALE", ctx);
      addToDebugRecord(directoryId, "DIRECTORY_ID", ctx);
      addToDebugRecord(taskId, "TASK_ID", ctx);
      // The int arguments autobox to Integer and select the FndInteger overload; most other values
      // go through toString.
      addToDebugRecord(externalBodyType, "EXTERNAL_BODY_TYPE", ctx);
      addToDebugRecord(storageType, "STORAGE_TYPE", ctx);
      addToDebugRecord(customFieldProvider, "CUSTOM_FIELD_PROVIDER", ctx);
      // encryptionEnabled matches no three-argument overload for attributes, so it is added as its
      // toString text.
      addToDebugRecord(encryptionEnabled, "ENCYPTION_ENABLED", ctx);
      addToDebugRecord(implementationMode, "IMPLEMENTATION_MODE", ctx);
      addToDebugRecord(ctx, rec);
   }

   /**
    * Each overload skips null values, so an absent field leaves no entry.
    */
   protected void addToDebugRecord(Object obj, String name, FndRecord rec) {
      if (obj != null)
         FndRecordInternals.add(rec, new FndText(name, obj.toString()));
   }

   protected void addToDebugRecord(Boolean obj, String name, FndRecord rec) {
      if (obj != null)
         FndRecordInternals.add(rec, new FndBoolean(name, obj));
   }

   protected void addToDebugRecord(Integer obj, String name, FndRecord rec) {
      if (obj != null)
         FndRecordInternals.add(rec, new FndInteger(name, Long.valueOf(obj.longValue())));
   }

   protected void addToDebugRecord(FndAbstractRecord obj, FndRecord rec) {
      if (obj != null)
         FndRecordInternals.addRecord(rec, obj);
   }

   /**
    * Attributes whose value is null are skipped as well.
    */
   protected void addToDebugRecord(FndAttribute obj, FndRecord rec) {
      if (obj != null && !obj.isNull()) {
         FndRecordInternals.add(rec, obj);
      }
   }

   /**
    * Refreshes OUTPUT first so the dump includes the current debug text.
    */
   public void debug(Logger log) {
      setDebugOutToContext();
      FndRecord rec = new FndRecord("MAIN");
      debugToRecord(rec);
      FndDebug.debugContext(rec, log);
   }

   public static FndRecord getCurrentSysContext() {
      return getCurrentContext().getSysContext();
   }

   /**
    * Returns UNKNOWN until afterCall sets a status or parse reads one.
    */
   public String getStatus() {
      if (status != null)
         return (status.toString());
      else
         return (UNKNOWN);
   }

   public static int getImplementationMode() {
      return (getCurrentContext().getCurrentImplementationMode());
   }

   public static int getImplementationMode(String handler) {
      return (getCurrentContext().getCurrentImplementationMode());
   }

   private int getCurrentImplementationMode() {
      return (implementationMode);
   }

   protected void setCurrentImplementationMode(int mode) {
      implementationMode = mode;
   }

   public static FndStorageType getStorageType() {
      return (getCurrentContext().getCurrentStorageType());
   }

   private FndStorageType getCurrentStorageType() {
      return (storageType);
   }

   public IFndCustomFieldProvider getCustomFieldProvider() {
      return (customFieldProvider);
   }

   public void setCustomFieldsProvider(IFndCustomFieldProvider provider) {
      customFieldProvider = provider;
   }

   public static String getRequestId() {
      return getCurrentContext().getCurrentRequestId();
   }

   private String getCurrentRequestId() {
      if (requestId != null)
         return (String) FndAttributeInternals.internalGetValue(requestId);
      else
         return (null);
   }

   /**
    * Defaults to true when the attribute is missing or null; otherwise only the exact text TRUE
    * counts as true.
    */
   public boolean isInteractiveMode() {
      if (interactiveMode == null || interactiveMode.isNull())
         return (true);
      else
         return (FndAttributeInternals.internalGetValue(interactiveMode).equals("TRUE"));
   }

   /**
    * The attribute is created in FND_CONTEXT on the first call, and after that only its value
    * changes; the other boolean setters below follow the same pattern.
    */
   public void setInteractiveMode(boolean on) {
      if (interactiveMode == null) {
         interactiveMode = FndAttributeInternals.newAttribute("INTERACTIVE_MODE");
         FndRecordInternals.add(getSysContext(),interactiveMode);
      }
      if (on)
         FndAttributeInternals.internalSetValue(interactiveMode, "TRUE");
      else
         FndAttributeInternals.internalSetValue(interactiveMode, "FALSE");
   }

   public void setShowStack(boolean show) {
      if (showStack == null) {
         showStack = FndAttributeInternals.newAttribute("SHOW_STACK");
         FndRecordInternals.add(getSysContext(),showStack);
      }
      if (show)
         FndAttributeInternals.internalSetValue(showStack, "TRUE");
      else
         FndAttributeInternals.internalSetValue(showStack, "FALSE");
   }

   /**
    * Defaults to false, unlike interactive mode.
    */
   public boolean getShowStack() {
      if (showStack == null || showStack.isNull())
         return (false);
      else
         return (FndAttributeInternals.internalGetValue(showStack).equals("TRUE"));
   }

   /**
    * Can only switch the trace on; no method here sets it back to FALSE.
    */
   public void setSqlTrace() {
      if (sqlTrace == null) {
         sqlTrace = FndAttributeInternals.newAttribute("SQL_TRACE");
         FndRecordInternals.add(getSysContext(), sqlTrace);
      }
      FndAttributeInternals.internalSetValue(sqlTrace, "TRUE");
   }

   public boolean isSqlTraceOn() {
      if (sqlTrace == null || sqlTrace.isNull())
         return (false);
      else
         return (FndAttributeInternals.internalGetValue(sqlTrace).equals("TRUE"));
   }

   /**
    * Client id, tracing and statistics have no setter here, so their values come only from a
    * parsed FND_CONTEXT.
    */
   public String getClientId() {
      if (clientId == null || clientId.isNull())
         return (null);
      else
         return (String) FndAttributeInternals.internalGetValue(clientId);
   }

   public boolean isClientTracingOn() {
      if (clientTracing == null || clientTracing.isNull())
         return (false);
      else
         return (FndAttributeInternals.internalGetValue(clientTracing).equals("TRUE"));
   }

   public boolean isClientStatisticsOn() {
      if (clientStatistics == null || clientStatistics.isNull())
         return (false);
      else
         return (FndAttributeInternals.internalGetValue(clientStatistics).equals("TRUE"));
   }

   public void setEncodeBinaryValues(boolean flag) {
      if (encodeBinaryValues == null) {
         encodeBinaryValues = FndAttributeInternals.newAttribute("ENCODE_BINARY_VALUE");
         FndRecordInternals.add(getSysContext(),encodeBinaryValues);
      }
      FndAttributeInternals.internalSetValue(encodeBinaryValues, flag ? "TRUE" : "FALSE");
   }

   /**
    * Defaults to true when unset, so binary values are encoded unless FALSE was set.
    */
   public boolean encodeBinaryValues() {
      if (encodeBinaryValues == null || encodeBinaryValues.isNull())
         return (true);
      else
         return (FndAttributeInternals.internalGetValue(encodeBinaryValues).equals("TRUE"));
   }

   public String getPlsqlDebugger() {
      if (plsqlDebugger == null || plsqlDebugger.isNull())
         return (null);
      else
         return (String) FndAttributeInternals.internalGetValue(plsqlDebugger);
   }

   /**
    * Stored as host:port text; for example, localhost and 4000 give localhost:4000.
    */
   public void setPlsqlDebugger(String host, int port) {
      if (plsqlDebugger == null) {
         plsqlDebugger = FndAttributeInternals.newAttribute("PLSQL_DEBUGGER");
         FndRecordInternals.add(getSysContext(), plsqlDebugger);
      }
      FndAttributeInternals.internalSetValue(plsqlDebugger, host + ":" + port);
   }

   /**
    * Returns the previous domain text, or null when this call created the attribute.
    */
   public String setDomain(String newDomain) {
      if (domain == null) {
         domain = new FndText("DOMAIN", newDomain);
         FndRecordInternals.add(getSysContext(), domain);
         return null;
      } else {
         String oldDomain = domain.toString();
         FndAttributeInternals.internalSetValue(domain, newDomain);
         return oldDomain;
      }
   }

   public static SimpleDateFormat getCurrentDateFormat() {
      return getCurrentContext().getDateFormat();
   }

   /**
    * Each context caches its own formatter and creates it on first use; the getters below do the
    * same for their patterns.
    */
   private SimpleDateFormat getDateFormat() {
      if (dateFormat == null)
         dateFormat = new SimpleDateFormat(DEFAULT_DATE_FORMAT, Locale.US);
      return (dateFormat);
   }

   public static SimpleDateFormat getCurrentTimeFormat() {
      return getCurrentContext().getTimeFormat();
   }

   private SimpleDateFormat getTimeFormat() {
      if (timeFormat == null)
         timeFormat = new SimpleDateFormat(DEFAULT_TIME_FORMAT, Locale.US);
      return (timeFormat);
   }

   public static SimpleDateFormat getCurrentXMLTimeFormat() {
      return getCurrentContext().getXMLTimeFormat();
   }

   private SimpleDateFormat getXMLTimeFormat() {
      if (xmlTimeFormat == null)
         xmlTimeFormat = new SimpleDateFormat(DEFAULT_XML_TIME_FORMAT, Locale.US);
      return (xmlTimeFormat);
   }

   public static SimpleDateFormat getCurrentXMLTimestampFormat() {
      return getCurrentContext().getXMLTimestampFormat();
   }

   private SimpleDateFormat getXMLTimestampFormat() {
      if (xmlTimestampFormat == null)
         xmlTimestampFormat = new SimpleDateFormat(DEFAULT_XML_TIMESTAMP_FORMAT, Locale.US);
      return (xmlTimestampFormat);
   }
   public static SimpleDateFormat getCurrentTimestampFormat() {
      return getCurrentContext().getTimestampFormat();
   }

   private SimpleDateFormat getTimestampFormat() {
      if (timestampFormat == null)
         timestampFormat = new SimpleDateFormat(DEFAULT_TIMESTAMP_FORMAT, Locale.US);
      return (timestampFormat);
   }

   public static SimpleDateFormat getCurrentDebugTimeFormat() {
      return getCurrentContext().getDebugTimeFormat();
   }

   private SimpleDateFormat getDebugTimeFormat() {
      if (debugDateFormat == null)
         debugDateFormat = new SimpleDateFormat(DEFAULT_DEBUG_TIME_FORMAT, Locale.US);
      return (debugDateFormat);
   }

   public final String getRunAs() {
      if (runAs != null)
         return (String) FndAttributeInternals.internalGetValue(runAs);
      else
         return (null);
   }

   /**
    * A null identity is ignored, so RUN_AS cannot be cleared through this method.
    */
   public final void setRunAs(String identity) {
      if (identity != null) {
         if (runAs == null) {
            runAs = new FndText("RUN_AS");
            FndRecordInternals.add(getSysContext(), runAs);
         }
         FndAttributeInternals.internalSetValue(runAs, identity);
      }
   }

   /**
    * Falls back to ALL when the mode was never set or parsed.
    */
   public final String getSerializationMode() {
      if (serializationMode != null)
         return (String) FndAttributeInternals.internalGetValue(serializationMode);
      else
         return (ALL);
   }

   /**
    * The value is stored before validation, so an invalid mode remains in FND_CONTEXT when
    * ParseException is thrown.
    */
   public final void setSerializationMode(String mode) throws ParseException {
   if (mode != null) {
      if (serializationMode == null) {
         serializationMode = new FndText("SERIALIZATION_MODE");
         FndRecordInternals.add(getSysContext(), serializationMode);
      }
      FndAttributeInternals.internalSetValue(serializationMode, mode);
      validateSerializationMode();
   }
}

   /**
    * Accepts ALL, DIFF or a null value; anything else, such as FULL, raises ParseException.
    */
   private void validateSerializationMode() throws ParseException {
      String mode = getSerializationMode();
      if (mode != null && !mode.equals(ALL) && !mode.equals(DIFF)) {
         throw new ParseException(Texts.BADSERIALMODE, mode);
      }
   }

   public final FndRecordFormat.SerializationTarget getSerializationTarget() {
      return serializationTarget;
   }

   public final void setSerializationTarget(FndRecordFormat.SerializationTarget target) {
      serializationTarget = target;
   }

   public static String getCurrentLanguage() {
      return getCurrentContext().getLanguage();
   }

   /**
    * A missing or empty LANGUAGE falls back to FndConstants.defaultLanguage.
    */
   public String getLanguage() {
      if (language != null) {
         String langCode = (String) FndAttributeInternals.internalGetValue(language);
         if ((langCode == null) || ("".equals(langCode)))
            return FndConstants.defaultLanguage;
         else
            return langCode;
      } else
         return FndConstants.defaultLanguage;
   }

   public static void setCurrentLanguage(String language) {
      getCurrentContext().setIfsLanguage(language);
   }

   protected void setIfsLanguage(String language) {
      if (this.language == null) {
         this.language = new FndText("LANGUAGE");
         FndRecordInternals.add(getSysContext(), this.language);
      }
      FndAttributeInternals.internalSetValue(this.language, language);
   }

   public Locale getLocale() {
      if (javaLocale != null)
         return (javaLocale);
      else
         return (FndConstants.defaultLocale);
   }

   public static Locale getCurrentLocale() {
      return getCurrentContext().getLocale();
   }

   /**
    * Keeps the Java locale and writes its tag to LOCALE, for example en and US give en-US; with a
    * null loc, the tag of the default locale is written while javaLocale stays null.
    */
   public void setLocale(Locale loc) {
      javaLocale = loc;
      if (locale == null) {
         locale = new FndText("LOCALE");
         FndRecordInternals.add(getSysContext(), locale);
      }
      FndAttributeInternals.internalSetValue(locale, getLanguageTag());
   }

   public static void setCurrentLocale(Locale loc) {
      getCurrentContext().setLocale(loc);
   }

   /**
    * Called by parse: an empty LOCALE leaves javaLocale unchanged, a valid tag sets it, and an
    * invalid tag falls back through changeLocaleToDefault.
    */
   protected void validateLocaleAndLanguage() throws ParseException {
      if (locale != null) {
         String s = (String) FndAttributeInternals.internalGetValue(locale);
         if ((s == null) || ("".equals(s)))
            return;
         try {
            javaLocale = parseRfc3066String(s);
         } catch (ParseException e) {
            javaLocale = changeLocaleToDefault(s);
         }
      }
   }

   /**
    * The LOCALE_CHANGED marker in APP_CONTEXT makes the user notice appear once per application
    * context; the result is always Locale.US. If APP_CONTEXT arrives later in the same stream,
    * parse replaces the record created here.
    */
   protected Locale changeLocaleToDefault(String locale) {
      String localeChanged = (String) getAppContext().getAttributeValue("LOCALE_CHANGED");
      if (localeChanged == null || localeChanged.equals("")) {
         FndRecord appCtx = getAppContext();
         appCtx.add("LOCALE_CHANGED", "True");
         FndUserFeedback.addUserInfo(Texts.DSCHANGED2DEF.translate(locale));
      }
      return (Locale.US);
   }

   /**
    * Accepts language-country or language-variant-country, the forms getLanguageTag writes. For
    * de-X-DE, the variant X is cut out, leaving de-DE. Both codes must have two letters and appear
    * in the ISO lists, or ParseException names the failing part; a tag without a hyphen, such as
    * en, is rejected.
    */
   protected static Locale parseRfc3066String(String rfc3066Code) throws ParseException {
      int ix = rfc3066Code.indexOf('-');
      if (ix == -1) {
         throw new ParseException(Texts.INVALIDRFC3066, rfc3066Code);
      } else {
         String variant = "";
         int ix2 = rfc3066Code.indexOf('-', ix + 1);
         if (ix2 > 0) {
            variant = rfc3066Code.substring(ix + 1, ix2);
            rfc3066Code = rfc3066Code.substring(0, ix) + rfc3066Code.substring(ix2);
         }
         String rfc3066LangCode = rfc3066Code.substring(0, ix);
         if (rfc3066LangCode.length() == 2 && isIso2LetterLanguageCode(rfc3066LangCode)) {
            String rfc3066CntryCode;
            if ((rfc3066CntryCode = rfc3066Code.substring(ix + 1)).length() == 2 && isIso2LetterCountryCode(rfc3066CntryCode)) {
               return new Locale(rfc3066LangCode, rfc3066CntryCode, variant);
            } else {
               throw new ParseException(Texts.INVALIDISO3166, rfc3066CntryCode);
            }
         } else {
            throw new ParseException(Texts.INVALIDISO639, rfc3066LangCode);
         }
      }
   }

   public String getLanguageTag() {
      Locale loc = getLocale();
      String variant = loc.getVariant();
      // The variant goes between language and country, for example de, DE and X give de-X-DE,
      // which parseRfc3066String reads back.
      return loc.getLanguage() + (variant.length() > 0 ? "-" + variant + "-" : "-") + loc.getCountry();
   }

   /**
    * Linear, case-insensitive match against the JDK's ISO 639 language codes, with null or empty
    * giving false; the country check below does the same with ISO 3166 codes.
    */
   protected static boolean isIso2LetterLanguageCode(String s) {
      if ((s == null) || (s.length() == 0))
      {
         return false;
      }
      String[] langCodes = Locale.getISOLanguages();
      for (String langCode : langCodes)
      {
         if (langCode.equalsIgnoreCase(s))
         {
            return true;
         }
      }
      return false;
   }

   protected static boolean isIso2LetterCountryCode(String s) {
      if ((s == null) || (s.length() == 0))
      {
         return false;
      }
      String[] cntryCodes = Locale.getISOCountries();
      for (String cntryCode : cntryCodes)
      {
         if (cntryCode.equalsIgnoreCase(s))
         {
            return true;
         }
      }
      return false;

   }

   protected String getTranslatedText(String path, String text) {
      return (text);
   }

   /**
    * directoryId is transient, so it is not carried through format and parse.
    */
   public String getApplicationUser() {
      return (directoryId);
   }

   public static String getCurrentApplicationUser() {
      FndContext ctx = getCurrentContext();
      return (ctx.getApplicationUser());
   }

   /**
    * Created lazily like FND_CONTEXT; parse also ensures one exists when it finishes.
    */
   public FndRecord getAppContext() {
      if (appContext == null) {
         appContext = new FndRecord("APP_CONTEXT");
         records.add(appContext);
      }
      return appContext;
   }

   /**
    * BODY_TYPE is a top-level attribute in attributes, not part of FND_CONTEXT.
    */
   public void setBodyType(String s) {
      if (bodyType != null)
         FndAttributeInternals.internalSetValue(bodyType, s);
      else {
         bodyType = FndAttributeInternals.newAttribute("BODY_TYPE");
         attributes.add(bodyType);
         FndAttributeInternals.internalSetValue(bodyType, s);
      }
   }

   public int getExternalBodyType() {
      return (externalBodyType);
   }

   public static int getCurrentExternalBodyType() {
      FndContext ctx = getCurrentContext();
      return (ctx.getExternalBodyType());
   }

   public static FndRecord getCurrentAppContext() {
      FndContext ctx = getCurrentContext();
      return ctx.getAppContext();
   }

   /**
    * Stores value as STATUS, which getStatus returns afterwards.
    */
   public void afterCall(String value) {
      setStatus(value);
   }

   /**
    * Replaces every attribute with the same name, or appends when none matches; setContextRecord
    * applies the same rule to records and casts each entry to FndRecord.
    */
   private void setAttribute(FndAttribute newAttr) {
      boolean found = false;
      for (int i = 0; i < attributes.size(); i++) {
         FndAttribute attr = attributes.get(i);
         if (attr != null && attr.getName().equals(newAttr.getName())) {
            attributes.set(i, newAttr);
            found = true;
         }
      }
      if (!found)
         attributes.add(newAttr);
   }

   private void setContextRecord(List<? super FndAbstractRecord> sysCtx, FndRecord newRecord) {
      boolean found = false;
      for (int i = 0; i < sysCtx.size(); i++) {
         FndRecord rec = (FndRecord) sysCtx.get(i);
         if (rec != null && rec.getName().equals(newRecord.getName())) {
            sysCtx.set(i, newRecord);
            found = true;
         }
      }
      if (!found)
         sysCtx.add(newRecord);
   }

   /**
    * All four entry points share one format and one parse, so the buffer and item forms are
    * identical.
    */
   public void parseBuffer(FndTokenReader stream) throws ParseException {
      parse(stream);
   }

   public void parseItem(FndTokenReader stream) throws ParseException {
      parse(stream);
   }

   public void formatBuffer(FndTokenWriter stream) throws ParseException {
      format(stream);
   }

   public void formatItem(FndTokenWriter stream) throws ParseException {
      format(stream);
   }

   /**
    * Layout: a start marker, each existing attribute, then each record preceded by a name marker
    * and its name when it has one, then an end marker. OUTPUT is refreshed first so debug text
    * travels with the context.
    */
   public void format(FndTokenWriter stream) throws ParseException {
      setDebugOutToContext();
      stream.write('\u001B');
      // Attributes whose exist() is false are left out of the stream.
      for (FndAttribute a : attributes)
         if (a.exist())
            FndAttributeInternals.format(a, stream);
      for (FndAbstractRecord r : records) {
         if (r.getName() != null) {
            stream.write('\u0018');
            stream.write(r.getName());
         }
         r.formatBuffer(stream);
      }
      stream.write('\u001A');
   }

   /**
    * A fixed estimate of 256 plus the DEBUG record's size; other records are not counted.
    */
   public final int serializedSize() {
      int size = 256;
      if (debugInfo != null)
         size += debugInfo.serializedSize();
      return size;
   }

   /**
    * Returns the index of the first record with this name, or -1; every entry is cast to
    * FndRecord.
    */
   private int findRecord(String name) {
      for (int i = 0; i < records.size(); i++)
         if (((FndRecord) records.get(i)).getName().equals(name))
            return i;
      return -1;
   }

   /**
    * Mirrors format: skips an optional leading marker and any start markers, then reads named
    * items until the end marker. The parse merges into this context, replacing same-named
    * attributes and records and keeping the rest.
    */
   public void parse(FndTokenReader stream) throws ParseException {
      char ch = stream.getDelimiter();
      if (ch == '\u0019')
         ch = stream.getDelimiter();
      while (ch == '\u001B')
         ch = stream.getDelimiter();
      while (ch != '\u001A') {
         FndAttribute attribute = null;
         // After the name, the next delimiter decides whether a typed attribute, a nested record
         // or an untyped value follows.
         if (ch == '\u0018') {
            String name = stream.getToken();
            ch = stream.getDelimiter();
            if (ch == '\u0017') {
               String type = stream.getToken();
               // A length-prefixed value is read only by a text or alpha attribute marked so.
               if ("LPT".equals(type) || "LPA".equals(type)) {
                  attribute = "LPT".equals(type) ? new FndText(name) : new FndAlpha(name);
                  ((FndAbstractString) attribute).setLengthPrefixed();
               } else
                  attribute = FndAttributeInternals.newAttribute(type, name);
               // The attribute parses its own value from the stream and then replaces any
               // same-named top-level attribute.
               FndAttributeInternals.parse(attribute, stream);
               setAttribute(attribute);
            } else {
               // The token after this marker is read and discarded before the record body.
               if (ch == '\u0016') {
                  stream.getToken();
                  ch = stream.getDelimiter();
               }
               // A same-named record is replaced in place, so record order is kept.
               if (ch == '\u001B') {
                  FndRecord record = new FndRecord(name);
                  record.parseBuffer(stream);

                  int recordPos;
                  if ((recordPos = findRecord(name)) > -1 )
                     records.set(recordPos, record);
                  else
                     records.add(record);

                  switch (name) {
                     // Every field is rebound from the new record and becomes null when its
                     // attribute is missing, so values set on the previous FND_CONTEXT are
                     // dropped. Serialization mode and locale are validated as soon as they are
                     // bound, and an invalid mode aborts the parse.
                     case "FND_CONTEXT":
                        sysContext = record;
                        runAs = sysContext.getAttribute("RUN_AS");
                        serializationMode = sysContext.getAttribute("SERIALIZATION_MODE");
                        validateSerializationMode();
                        domain = sysContext.getAttribute("DOMAIN");
                        language = sysContext.getAttribute("LANGUAGE");
                        locale = sysContext.getAttribute("LOCALE");
                        validateLocaleAndLanguage();
                        interactiveMode = sysContext.getAttribute("INTERACTIVE_MODE");
                        sqlTrace = sysContext.getAttribute("SQL_TRACE");
                        clientId = sysContext.getAttribute("CLIENT_ID");
                        clientStatistics = sysContext.getAttribute("CLIENT_STATISTICS");
                        clientTracing = sysContext.getAttribute("CLIENT_TRACING");
                        encodeBinaryValues = sysContext.getAttribute("ENCODE_BINARY_VALUE");
                        plsqlDebugger = sysContext.getAttribute("PLSQL_DEBUGGER");
                        operation = sysContext.getAttribute("OPERATION");
                        encryptionEnabled = sysContext.getAttribute("ENCRYPTION_ENABLED");
                        requestId = sysContext.getAttribute("REQUEST_ID");
                        showStack = sysContext.getAttribute("SHOW_STACK");
                        // The child-record shortcuts are cleared and then found again by
                        // case-insensitive name; finding DEBUG also recomputes the thread logger
                        // levels.
                        debugInfo = null;
                        counters = null;
                        callRouting = null;
                        userInfo = null;

                        for (Iterator iter = FndRecordInternals.getRecords(record).iterator(); iter.hasNext(); ) {
                           FndRecord debugRecord = (FndRecord) iter.next();
                           if (debugRecord.getName().equalsIgnoreCase("DEBUG")) {
                              debugInfo = debugRecord;
                              setThreadLoggers();
                           } else if (debugRecord.getName().equalsIgnoreCase("COUNTERS"))
                              counters = debugRecord;
                           else if (debugRecord.getName().equalsIgnoreCase("CALL_ROUTING"))
                              callRouting = debugRecord;
                           else if (debugRecord.getName().equalsIgnoreCase("USER_INFO"))
                              userInfo = debugRecord;
                        }

                        // Recreates COUNTERS when debug is on but the stream carried none.
                        setCounters();
                        // A top-level STATUS already read takes priority over one inside
                        // FND_CONTEXT.
                        if (status == null)
                           status = sysContext.getAttribute("STATUS");
                        break;
                     case "APP_CONTEXT":
                        appContext = record;
                        break;
                     case "ERROR":
                        errormsg = record;
                        break;
                  }
               } else if (ch == '\u0015') {
                  // A bare value becomes an attribute of UNKNOWN type.
                  String value = stream.getToken();
                  attribute = FndAttributeInternals.newAttribute(FndAttributeType.UNKNOWN, name, value);
                  setAttribute(attribute);
               }
            }

            // attribute is set only in the typed and bare-value branches, so a nested record named
            // BODY_TYPE or STATUS is not handled here.
            if (attribute != null) {
               switch (name) {
                  case "BODY_TYPE":
                     bodyType = attribute;
                     if (!bodyType.isNull()) {
                        Object value = FndAttributeInternals.internalGetValue(bodyType);
                        // An incoming XML body type is remembered as externalBodyType 1 and
                        // rewritten to BUF, so formatting this context afterwards sends BUF.
                        if (value.equals("XML")) {
                           externalBodyType = 1;
                           FndAttributeInternals.internalSetValue(bodyType, "BUF");
                        }
                     }
                     break;
                  case "STATUS":
                     status = attribute;
                     break;
               }
            }
         }
         ch = stream.getDelimiter();
      }
      // Ensures APP_CONTEXT exists after every parse, even when the stream had none.
      if (appContext == null) {
         appContext = new FndRecord("APP_CONTEXT");
         records.add(appContext);
      }
   }

   public void setUseXA(boolean flag) {
   //no-op
   }

   /**
    * True when no aspect is included, which covers a missing GENERIC_ASPECTS attribute.
    */
   public boolean areGenericAspectsDisabled() {
      if (genericAspects == null)
         createGenericAspectMap();
      return (genericAspects.isEmpty());
   }

   public boolean isGenericAspectEnabled(String aspectName) {
      if (genericAspects == null)
         createGenericAspectMap();
      return (genericAspects.get(aspectName) != null);
   }

   /**
    * Splits GENERIC_ASPECTS on spaces and commas; each token is a name, optionally followed by the
    * character with code 58 and a flag that is lower-cased. A token without a flag is stored as
    * include, the flag exclude drops the name, and any other flag is stored as the value. The map
    * is built once and is not rebuilt if the attribute changes later.
    */
   private void createGenericAspectMap() {
      genericAspects = new HashMap<String, String>();
      FndAttribute attr = getSysContext().getAttribute("GENERIC_ASPECTS");
      if (attr == null || attr.isNull())
         return;
      StringTokenizer st = new StringTokenizer(attr.toString(), " ,");
      while (st.hasMoreTokens()) {
         String token = st.nextToken();
         int pos = token.indexOf(58);

         String aspectName = pos >= 0 ? token.substring(0, pos) : token;
         String flag = pos >= 0 ? token.substring(pos + 1).toLowerCase() : null;
         if (flag == null)
            flag = "include";
         if (!"exclude".equals(flag))
            genericAspects.put(aspectName, flag);
      }
   }

   public boolean isEncryptionEnabled()
   {
      if (encryptionEnabled == null || encryptionEnabled.isNull())
         return (false);

      // Only the exact text TRUE enables encryption; a missing or null attribute means off.
      return (FndAttributeInternals.internalGetValue(encryptionEnabled).equals("TRUE"));
   }

   public void setEncryptionEnabled(boolean flag)
   {
      if (encryptionEnabled == null) {
         encryptionEnabled = FndAttributeInternals.newAttribute("ENCRYPTION_ENABLED");
         FndRecordInternals.add(getSysContext(), encryptionEnabled);
      }

      if (flag)
      {
         FndAttributeInternals.internalSetValue(
               encryptionEnabled, "TRUE");
      } else {
         FndAttributeInternals.internalSetValue(
               encryptionEnabled, "FALSE");
      }
   }

   /**
    * Cache for createGenericAspectMap; it is transient, so a deserialized context rebuilds it on
    * the first query.
    */
   private transient Map<String, String> genericAspects;

   static {
      // Both ISO lists are requested once at class initialization, and the results are discarded.
      Locale.getISOCountries();
      Locale.getISOLanguages();
   }

   /**
    * Without DEBUG, all levels reset to UNDEFINED and the buffer output is detached. Otherwise
    * each category's level comes from its DEBUG attribute, with skeleton arguments setting the
    * request level and stub arguments the response level. The buffer output is registered only
    * when at least one level is above UNDEFINED.
    */
   private void setThreadLoggers()
   {
      ThreadLoggers loggers = LogMgr.getThreadLoggers();
      if (debugInfo == null)
      {
         loggers.setLevel(LogMgr.UNDEFINED);
         loggers.unregisterLoggerOutput(loggerOutput);
      }
      else
      {
         int app = getLogLevelForCategory("APPLICATION_CODE", "DEBUG");
         int call = getLogLevelForCategory("CALL_SEQUENCE", "DEBUG");
         int db = getLogLevelForCategory("DB_ACCESS", "TRACE");
         int skel = getLogLevelForCategory("SKELETON_ARGUMENTS", "DEBUG");
         int stub = getLogLevelForCategory("STUB_ARGUMENTS", "DEBUG");

         loggers.setApplicationLevel(app);
         loggers.setCallSequenceLevel(call);
         loggers.setDatabaseLevel(db);
         loggers.setRequestLevel(skel);
         loggers.setResponseLevel(stub);

         if (app <= LogMgr.UNDEFINED && call <= LogMgr.UNDEFINED && db <= LogMgr.UNDEFINED &&
             skel <= LogMgr.UNDEFINED && stub <= LogMgr.UNDEFINED)
            loggers.unregisterLoggerOutput(loggerOutput);
         else
            loggers.registerLoggerOutput(loggerOutput);
      }
   }

   /**
    * A missing attribute yields UNDEFINED; the text TRUE maps to the given default, which is TRACE
    * for DB_ACCESS and DEBUG for the rest; any other text goes to LogMgr.translateLogLevel as a
    * level name.
    */
   private int getLogLevelForCategory(String cat, String defaultLevel)
   {
      FndAttribute attr = debugInfo.getAttribute(cat);
      if (attr == null) return LogMgr.UNDEFINED;
      String level = attr.toString();
      if ("TRUE".equals(level))
         level = defaultLevel;
       return LogMgr.translateLogLevel(level);
   }

   /**
    * Always an empty, unmodifiable set here.
    */
   public Set<ApplicationCapability> getSupportedCapabilities() {
      return Collections
            .unmodifiableSet(CapabilitySet.noneOf(ApplicationCapability.class));
   }

   public void setSupportedCapabilities(
         CapabilitySet<ApplicationCapability> set) {
      throw new UnsupportedOperationException(
            "setSupportedCapabilities is not implements in FndContext");
   }

   protected static Logger getClassLogger() {
      return LogMgr.getClassLogger(FndContext.class);
   }

   /**
    * Hook used by setErrorMessage(IfsException); returning null attaches no details.
    */
   protected FndRecord getPlsqlErrorDetails() {
      return null;
   }
}
