/*
 * Decides whether debug output is on by asking the current thread's loggers, and turns records,
 * arrays, query results, conditions, references and context records into indented multi-line text
 * for that logger. Static entry points either read or set debug levels through LogMgr, or create a
 * fresh Instance whose indent counter is the only changing state, so each formatting pass starts
 * at column zero. Every output line is a template with &1..&5 placeholders filled by formatMessage
 * and prefixed with the current indent. Record formatting recurses into arrays, aggregates and
 * conditions, pushing the indent before children and popping it afterwards. Long values are cut:
 * string elements, simple-array lines, binary images and hex dumps each have their own limit.
 */
package ifs.fnd.base;

import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.BufferFormatException;
import ifs.fnd.buffer.Buffers;
import ifs.fnd.buffer.ExtendedBufferFormatter;
import ifs.fnd.buffer.StandardBuffer;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.internal.FndRecordInternals;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.log.ThreadLoggers;
import ifs.fnd.record.FndAbstractAggregate;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAlpha;
import ifs.fnd.record.FndArray;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeType;
import ifs.fnd.record.FndBinary;
import ifs.fnd.record.FndCompoundReference;
import ifs.fnd.record.FndCondition;
import ifs.fnd.record.FndDetailCondition;
import ifs.fnd.record.FndQueryOperator;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.record.FndSimpleArray;
import ifs.fnd.record.FndSimpleCondition;
import ifs.fnd.record.serialization.FndBufferUtil;
import ifs.fnd.record.serialization.FndUtil;
import ifs.fnd.util.Str;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public final class FndDebug {

   /**
    * Largest number of bytes of a binary value that binaryValueImage inspects; longer values are
    * rendered from this prefix and marked with "...".
    */
   private static final int MAX_BINARY_IMAGE_SIZE = 16 * 1024;
   
   /**
    * Number of spaces added per nesting level by pushDebugIndent and removed by popDebugIndent.
    */
   private static final int indentWidth = 3;
   /**
    * Once a formatted simple-array line grows past this many characters, appendNextElement stops
    * the loop and the remaining elements are replaced by "...".
    */
   private static final int MAX_LINE_SIZE = 2000;
   /**
    * Each string element longer than this is cut to this many characters followed by "..." in
    * formatStringArray.
    */
   private static final int MAX_ELEM_SIZE = 500;
   /**
    * Holds 600 spaces; indent() takes a prefix of it, so the shared builder is only read after
    * class initialisation.
    */
   private static final StringBuilder indentStr = createIndentBuffer();
   
   /**
    * With indentWidth 3, the 600 spaces allow 200 nesting levels; beyond that the substring in
    * indent() would run past the end of the buffer.
    */
   private static StringBuilder createIndentBuffer()
   {
      StringBuilder buf = new StringBuilder();
      for (int i=0; i<600; i++) {
         buf.append(" ");
      }
      return buf;
   }

   /**
    * Private constructor, so the class is used only through its static methods.
    */
   private FndDebug(){
   }

   /**
    * True when findDebugLogger finds any logger that should receive debug output, which is the
    * test every debug... method repeats before formatting.
    */
   public static boolean isDebugOn()
   {
      return findDebugLogger()!=null;
   }   

   /**
    * A logger remembered by one of the isDebug...On checks wins if its debug flag is set.
    * Otherwise the first category whose level equals DEBUG is taken, in the fixed order
    * application, database, call sequence, request, response. A null result means debug output is
    * off, and the printing methods then skip all formatting work.
    */
   private static Logger findDebugLogger() 
   {
      ThreadLoggers loggers = LogMgr.getThreadLoggers();
      Logger logger = loggers.getLastCheckedLogger();
      if (logger != null && logger.debug)
      {
         return logger;
      }
      else if (loggers.getApplicationLevel() == LogMgr.DEBUG) 
      { 
         return loggers.getApplicationLogger(); 
      }
      else if (loggers.getDatabaseLevel() == LogMgr.DEBUG) 
      { 
         return loggers.getDatabaseLogger(); 
      }
      else if (loggers.getCallSequenceLevel() == LogMgr.DEBUG) 
      { 
         return loggers.getCallSequenceLogger(); 
      }
      else if (loggers.getRequestLevel() == LogMgr.DEBUG) 
      { 
         return loggers.getRequestLogger(); 
      }
      else if (loggers.getResponseLevel() == LogMgr.DEBUG) 
      { 
         return loggers.getResponseLogger(); 
      }
      else 
      { 
         return null; 
      }
   }   

   // Check debugging for a specific log category; an enabled logger is remembered as the last checked one
   public static boolean isDebugApplicationCodeOn()
   {
      ThreadLoggers loggers = LogMgr.getThreadLoggers();
      Logger logger = loggers.getApplicationLogger();
      if (logger.debug) loggers.setLastCheckedLogger(logger);
      return logger.debug;
   }      
      
   /**
    * Same pattern as the application check: the call-sequence logger is remembered only when its
    * debug flag is on.
    */
   public static boolean isDebugCallSequenceOn()
   {
      ThreadLoggers loggers = LogMgr.getThreadLoggers();
      Logger logger = loggers.getCallSequenceLogger();
      if (logger.debug) loggers.setLastCheckedLogger(logger);
      return logger.debug;
   }   

   /**
    * Tests the database logger's trace flag rather than its debug flag, while findDebugLogger
    * still requires the debug flag before using a remembered logger.
    */
   public static boolean isDebugDbAccessOn()
   {
      ThreadLoggers loggers = LogMgr.getThreadLoggers();
      Logger logger = loggers.getDatabaseLogger();
      if (logger.trace) loggers.setLastCheckedLogger(logger);
      return logger.trace;
   } 

   /**
    * Skeleton-argument debugging is read from the request logger.
    */
   public static boolean isDebugSkeletonArgumentsOn()
   {
      ThreadLoggers loggers = LogMgr.getThreadLoggers();
      Logger logger = loggers.getRequestLogger();
      if (logger.debug) loggers.setLastCheckedLogger(logger);
      return logger.debug;
   }         

   /**
    * Stub-argument debugging is read from the response logger.
    */
   public static boolean isDebugStubArgumentsOn()
   {      
      ThreadLoggers loggers = LogMgr.getThreadLoggers();
      Logger logger = loggers.getResponseLogger();
      if (logger.debug) loggers.setLastCheckedLogger(logger);
      return logger.debug;
   }   
   
   //==============================
   // Setting methods
   //==============================
   
   static int debugFlagToLevel(boolean on) {
      // Switching off maps to UNDEFINED rather than to a lower level, so the category's level is
      // cleared instead of being set explicitly.
      return on ? LogMgr.DEBUG : LogMgr.UNDEFINED;
   }

   public static void setDebugAll(boolean on) {
      // Changes the overall default level through LogMgr; the category-specific setters below
      // change only one category each.
      LogMgr.setDefaultLevel(debugFlagToLevel(on));
   }

   public static void setDebugApplicationCode(boolean on) {
      LogMgr.setDefaultApplicationLevel(debugFlagToLevel(on));
   }

   public static void setDebugCallSequence(boolean on) {
      LogMgr.setDefaultCallSequenceLevel(debugFlagToLevel(on));
   }

   public static void setDebugDbAccess(boolean on) {
      LogMgr.setDefaultDatabaseLevel(debugFlagToLevel(on));
   }

   public static void setDebugSkeletonArguments(boolean on) {
      LogMgr.setDefaultRequestLevel(debugFlagToLevel(on));
   }
   
   public static void setDebugStubArguments(boolean on) {
      LogMgr.setDefaultResponseLevel(debugFlagToLevel(on));
   }
   
   //==============================
   // Main printing method
   //==============================

   private static void printDebug(Logger logger, String msg) {
      // Single point where finished debug text reaches a logger; every printing path goes through
      // here.
      logger.debug(msg);
   }

   //==============================
   // 1-6 parameter general debugging
   //==============================

   public static void debug(String line) {
      // "NoParameter" is passed as p1, so a line containing &1 gets that text; lines without
      // placeholders are unaffected.
      debug(line, "NoParameter", "", "", "", "", false);
   }

   public static void debug(String line, String p1) {
      debug(line, p1, "", "", "", "", false);
   }

   public static void debug(String line, String p1, String p2) {
      debug(line, p1, p2, "", "", "", false);
   }

   public static void debug(String line, String p1, String p2, String p3) {
      debug(line, p1, p2, p3, "", "", false);
   }

   public static void debug(String line, String p1, String p2, String p3,
         String p4) {
      debug(line, p1, p2, p3, p4, "", false);
   }

   public static void debug(String line, String p1, String p2, String p3,
         String p4, String p5) {
      debug(line, p1, p2, p3, p4, p5, false);
   }
   
   /**
    * For each placeholder &1 to &5 in turn, only its first occurrence is replaced with the
    * matching parameter; a null parameter just removes the placeholder. Example: "A &1 B &2" with
    * p1 "x" and p2 "y" becomes "A x B y". Because later passes search the already substituted
    * text, a parameter that itself contains "&3" is replaced in the third pass. A "&10" is read as
    * &1 followed by "0".
    */
   private static StringBuilder formatMessage(StringBuilder message, String p1, String p2, String p3, String p4, String p5)
   {
      for (int i = 1; i < 6; i++) {

         StringBuilder val = new StringBuilder("&");
         val.append(i);

         // The builder is converted to a string on every pass, so each call scans the message five
         // times.
         int index = message.toString().indexOf(val.toString());

         if (index >= 0) {
            // Removes the two characters of the placeholder, then the parameter is inserted at the
            // same position.
            message.delete(index, index + 2);
            switch (i) {
            case 1:
               if (p1!=null)
                  message.insert(index, p1);
               break;
            case 2:
               if (p2!=null)
                  message.insert(index, p2);
               break;
            case 3:
               if (p3!=null)
                  message.insert(index, p3);
               break;
            case 4:
               if (p4!=null)
                  message.insert(index, p4);
               break;
            case 5:
               if (p5!=null)
                  message.insert(index, p5);
               break;
            default:
               break;
            }
         }
      }
      return message;
   }
   /**
    * Formatting happens only when a debug logger is found. The fresh Instance has indent zero, so
    * no prefix is added, and no trailing newline is appended because the logger writes one line
    * per message.
    */
   public static void debug(String line, String p1, String p2, String p3,
         String p4, String p5, boolean toStdOut) {
      Logger logger = findDebugLogger();
      if (logger!=null)
         printDebug(logger, new Instance().formatLine(line,
                                                      p1,
                                                      p2,
                                                      p3,
                                                      p4,
                                                      p5,
                                                      false));
   }

   public static void debugAttribute(FndAttribute att) {
      // Null attributes print "Null" instead of their value; the attribute state fills &4.
      debug("ATTRIBUTE: &1 Value: &2 TYPE: &3 STATUS: &4", att.getName(), (att
            .isNull() ? "Null" : att.toString()), att.getType().toString(), att
            .getState());
   }

   public static void increaseCorbaCallCounter(int value) {
      // Counters are kept by FndContext under fixed keys; the value is passed straight through.
      FndContext.increaseCounter("CORBA_CALL", value);
   }

   public static void increaseSqlFetchCounter(int value) {
      FndContext.increaseCounter("SQL_FETCH", value);
   }

   public static void increaseSqlStmtCounter(int value) {
      FndContext.increaseCounter("SQL_STATEMENT", value);
   }

   public static void debugArrayRecord(FndAbstractArray arr) {
      // Looks up the logger first so that the array is cloned and formatted only when debugging is
      // on.
      Logger logger = findDebugLogger();
      if (logger!=null)
         printDebug(logger, formatDebugArrayRecord(arr));
   }

   public static void debugQueryRecord(FndQueryRecord record,
         FndAbstractArray result) {
      Logger logger = findDebugLogger();
      if (logger!=null)
         printDebug(logger, formatDebugQueryRecord(record, result));
   }

   public static void debugRecord(FndAbstractRecord record) {
      // A null record is ignored here, while formatDebugRecord would return "<NULL>".
      if (record != null) {
         Logger logger = findDebugLogger();
         if (logger!=null)
            printDebug(logger, formatDebugRecord(record));
      }
   }

   /**
    * Works on a clone of the array and returns a message instead if cloning throws. The clone's
    * records are loaded into the ARR attribute of an array-view record, so the whole array prints
    * as one top-level view with numbered elements.
    */
   public static String formatDebugArrayRecord(FndAbstractArray arr) {
      try {
         arr = (FndAbstractArray) arr.clone();
      } catch (CloneNotSupportedException e) {
         return "Clone is not supported for this array";
      }
      FndAbstractRecord arrayView = FndBufferUtil
            .createArrayView(arr.newRecord());
      FndAttributeInternals.load(((FndArray) arrayView.getAttribute("ARR")),
            FndAttributeInternals.getInternalRecords(arr));
      return formatDebugRecord(arrayView);
   }

   /**
    * Loads the result records into the query record's RESULT attribute so they print inside it.
    * RESULT is reset after formatting, so the records attached only for printing do not stay in
    * the query record.
    */
   public static String formatDebugQueryRecord(FndQueryRecord record,
         FndAbstractArray result) {
      FndAttributeInternals.load(((FndArray) record.getAttribute("RESULT")),
            FndAttributeInternals.getInternalRecords(result));
      String str = formatDebugRecord(record);
      ((FndArray) record.getAttribute("RESULT")).reset();
      return str;
   }

   public static String formatDebugRecord(FndAbstractRecord record) {
      // A new Instance per call keeps indentation from one formatting pass out of the next.
      return new Instance().formatDebugRecord(record);
   }

   public static void debugContext(FndAbstractRecord record, Logger logger) {
      // Delegates to a fresh Instance, which does nothing when logger is null.
      new Instance().debugContext(record, logger);
   }

   /**
    * Builds the type text for an attribute line: the type name, then " (DIRTY)" if modified, then
    * " (INVALID: info)" when the attribute reports invalid value information.
    */
   private static String attributeType(FndAttribute attr) {
      String name = attr.getType().getName();
      if (attr.isDirty())
         name += " (DIRTY)";
      String info = attr.getInvalidValueInfo();
      if (info != null)
         name += " (INVALID: " + info + ")";
      return name;
   }
   /**
    * Appends "/state" only for a non-empty state; for example name "ID" with state "S" gives
    * "ID/S", and an empty state gives just "ID".
    */
   private static String attributeName(FndAttribute attr )
   {
      String name  = attr.getName();
      String state = attr.getState();
      return name+("".equals(state)?"":"/"+state);
   }   

   public static void debugReferences(FndAbstractRecord rec) {
      // Prints through a fresh Instance, so the reference listing starts at indent zero.
      new Instance().debugReferences(rec);
   }

   /**
    * Produces text such as "{a, b} (2 elements)". The count always shows the full array length,
    * even when the element list was cut short. Null elements print as "null".
    */
   private static String formatStringArray(String[] arr) {
      if (arr == null)
         return "null";
      StringBuilder buf = new StringBuilder();
      buf.append('{');
      // The loop condition calls appendNextElement before each element; it writes the separator
      // and stops the loop once the line limit is passed.
      for (int i = 0; (i < arr.length) && appendNextElement(buf, i); i++) {
         String value = arr[i];
         if (value == null) {
            buf.append("null");
         } else {
            if (value.length() > MAX_ELEM_SIZE) {
               value = value.substring(0, MAX_ELEM_SIZE) + "...";
            }
            buf.append(value);
         }
      }
      buf.append("} (").append(arr.length).append(" elements)");
      return buf.toString();
   }

   /**
    * Dates are formatted with the context's current timestamp format; null entries print as
    * "null".
    */
   private static String formatDateArray(Date[] arr) {
      if (arr == null)
         return "null";
      SimpleDateFormat dateFormat = FndContext.getCurrentTimestampFormat();
      StringBuilder buf = new StringBuilder();
      buf.append('{');
      for (int i = 0; (i < arr.length) && appendNextElement(buf, i); i++) {
         buf.append(arr[i] == null ? "null" : dateFormat.format(arr[i]));
      }
      buf.append("} (").append(arr.length).append(" elements)");
      return buf.toString();
   }
   
   /**
    * Same layout as the string variant, using Java's default text for each double.
    */
   private static String formatDoubleArray(double[] arr) {
      if (arr == null)
         return "null";
      StringBuilder buf = new StringBuilder();
      buf.append('{');
      for (int i = 0; (i < arr.length) && appendNextElement(buf, i); i++) {
         buf.append(arr[i]);
      }
      buf.append("} (").append(arr.length).append(" elements)");
      return buf.toString();
   }
   /**
    * Same layout as the string variant, with true/false per element.
    */
   private static String formatBooleanArray(boolean[] arr) {
      if (arr == null)
         return "null";
      StringBuilder buf = new StringBuilder();
      buf.append('{');
      for (int i = 0; (i < arr.length) && appendNextElement(buf, i); i++) {
         buf.append(arr[i]);
      }
      buf.append("} (").append(arr.length).append(" elements)");
      return buf.toString();
   }
   /**
    * Same layout as the string variant, with the decimal value of each long.
    */
   private static String formatLongArray(long[] arr) {
      if (arr == null)
         return "null";
      StringBuilder buf = new StringBuilder();
      buf.append('{');
      for (int i = 0; (i < arr.length) && appendNextElement(buf, i); i++) {
         buf.append(arr[i]);
      }
      buf.append("} (").append(arr.length).append(" elements)");
      return buf.toString();
   }
   
   /**
    * Each element shows at most its first 16 bytes as hex between "16#" and "#", adds "..." when
    * it is longer, and gives its full byte length, for example a 20-byte value becomes "16#<16
    * bytes>...# (20 bytes)".
    */
   private static String formatBinaryArray(byte[][] arr) {
      if (arr == null)
         return "null";
      StringBuilder buf = new StringBuilder();
      buf.append('{');
      for (int i = 0; (i < arr.length) && appendNextElement(buf, i); i++) {
         byte[] data = arr[i];
         if (data == null)
            buf.append("null");
         else {
            byte[] d2 = new byte[data.length <= 16 ? data.length : 16];
            System.arraycopy(data, 0, d2, 0, d2.length);
            String value = FndUtil.toHexText(d2);
            if (data.length > d2.length)
               value = value + "...";
            buf.append("16#").append(value).append("# (").append(data.length)
                  .append(" bytes)");
         }
      }
      buf.append("} (").append(arr.length).append(" elements)");
      return buf.toString();
   }

   /**
    * Adds ", " before every element except the first. It returns false once the builder is already
    * over MAX_LINE_SIZE, after appending "...". The check comes before the next element is added,
    * so the last element written can carry the line up to about MAX_ELEM_SIZE characters past the
    * limit.
    */
   private static boolean appendNextElement(StringBuilder buf, int i) {
      if (i > 0) {
         buf.append(", ");
      }
      if (buf.length() > MAX_LINE_SIZE) {
         buf.append("...");
         return false;
      } else {
         return true;
      }
   }

   /**
    * Tries three renderings of the first MAX_BINARY_IMAGE_SIZE bytes in order: a parsed buffer,
    * then readable UTF-8 text, then a hex dump. The hex fallback receives the full data but shows
    * only 16 bytes. A truncated value gets "...", unless the text already ends with it, for
    * example from a partial buffer parse.
    */
   private static String binaryValueImage(byte[] data) {
      byte[] buf = data.length <= MAX_BINARY_IMAGE_SIZE ? data : Arrays.copyOf(
            data, MAX_BINARY_IMAGE_SIZE);
      String txt = bufferImage(buf);
      if (txt == null) {
         txt = textImage(buf);
         if (txt == null) {
            return hexImage(data);
         }
      }
      if (data.length > buf.length && !txt.endsWith("...")) {
         txt += "...";
      }
      // Applied to the buffer and text images only; the hex branch returns earlier because its
      // output is already plain ASCII.
      txt = replaceInvalidCharacters(txt);
      return txt;
   }

   private static String replaceInvalidCharacters(String in) {
      if (in == null) {
         return in;
      }
      StringBuilder out = new StringBuilder(in.length());
      for (int i = 0; i < in.length(); i++) {
         // The boxed Character is unboxed for each numeric comparison below.
         Character ch = in.charAt(i);
         out.append((ch == 0x9 || ch == 0xA || ch == 0xD || ch > 0x1F && ch < 0x7F
               || ch > 0x9F && ch < 0x100) ? ch : '.');
      }
      return out.toString();
   }

   /**
    * Only data whose first byte is 0x1b is tried as a serialized buffer. A stream that ends early
    * still yields the records parsed so far plus "\n...". Any other format or IO error returns
    * null, so the caller falls back to the text image.
    */
   private static String bufferImage(byte[] data) {
      if ((data.length == 0) || (data[0] != 0x1b)) {
         return null;
      }
      Buffer rec = new StandardBuffer();
      ExtendedBufferFormatter fmt = new ExtendedBufferFormatter();
      String suffix = "";
      try {
         fmt.parse(data, rec);
      } catch (BufferFormatException.EndOfStreamException e) {
         suffix = "\n...";
      } catch (BufferFormatException | IOException e) {
         return null;
      }
      return Buffers.listToString(rec) + suffix;
   }

   /**
    * Decodes the bytes as UTF-8. Text starting with an XML declaration is accepted at once.
    * Otherwise letters and digits must make up more than 0.6 of the non-space characters plus one.
    * Example: "ab12 " has 4 letters and 1 space, 4/(5-1+1)=0.8, so it is text. "a!!!" gives
    * 1/5=0.2, so it returns null. The +1 keeps an empty string from dividing by zero; an empty
    * string gives 0 and null.
    */
   private static String textImage(byte[] data) {
      String str = Str.bytesUtf8ToString(data);
      if (str.startsWith("<?xml")) {
         return str;
      }
      int letters = 0;
      int spaces = 0;
      for (int i = 0; i < str.length(); i++) {
         if (Character.isLetterOrDigit(str.charAt(i))) {
            letters++;
         } else if (Character.isSpaceChar(str.charAt(i))) {
            spaces++;
         }
      }
      return ((double) letters / (str.length() - spaces + 1) > 0.6) ? str
            : null;
   }

   /**
    * Shows at most 16 bytes as hex, adding "..." when the data is longer.
    */
   private static String hexImage(byte[] data) {
      int maxLen = 16;
      if (data.length <= maxLen) {
         return FndUtil.toHexText(data);
      }
      return FndUtil.toHexText(Arrays.copyOf(data, maxLen)) + "...";
   }

   /**
    * Per-call formatting state: indentValue is the number of spaces put before each line by
    * formatLine. Each public entry point creates its own Instance.
    */
   private static class Instance {

      private int indentValue = 0;

      private void pushDebugIndent() {
         indentValue += indentWidth;
      }

      /**
       * An extra pop is ignored, so indentValue never goes below zero.
       */
      private void popDebugIndent() {
         int newIndentValue = indentValue - indentWidth;
         if (newIndentValue < 0) {
            // ERROR - but do nothing.
         } else {
            indentValue = newIndentValue;
         }
      }

      /**
       * Called before and after a full record or context dump so output always starts at column
       * zero.
       */
      private void resetDebugIndent() {
         indentValue = 0;
      }

      private String indent() {
         // indentValue must stay within the 600-space buffer, or substring throws.
         return indentStr.substring(0, indentValue);
      }

      /**
       * Variant used for multi-line dumps, where each line must end in a newline.
       */
      private String formatLine(String line, String p1, String p2, String p3,
            String p4, String p5) {
         return formatLine(line, p1, p2, p3, p4, p5, true);
      }
      
      /**
       * Fills the placeholders first and then inserts the indent, so the indent also appears
       * before lines whose template starts with a placeholder.
       */
      private String formatLine(String line, String p1, String p2, String p3,
            String p4, String p5, boolean appendNewLine) {
         StringBuilder message = new StringBuilder(line);
         message = formatMessage(message, p1, p2, p3, p4, p5);
         message.insert(0, indent());
         if (appendNewLine)
            message.append('\n');
         return message.toString();
      }

      /**
       * Formats the record as a top-level view, shown by itemNo -1 so no element number is
       * printed.
       */
      private String formatDebugRecord(FndAbstractRecord record) {
         if (record == null)
            return "<NULL>";
         resetDebugIndent();
         StringBuilder message = debugRecord(record, -1, "", "");
         resetDebugIndent();
         return message.toString();
      }

      private void debugContext(FndAbstractRecord record, Logger logger) {
         if (logger != null) {
            resetDebugIndent();
            StringBuilder message = parseContext(record);
            // The leading newline starts the context block on its own line below the logger's
            // prefix.
            printDebug(logger, "\n" + message.toString());
            resetDebugIndent();
         }
      }

      /**
       * The header line differs by position. A top-level record (itemNo < 0) prints "NAME
       * (Fnd_View) state identity". An array element prints, for example, "2:LINE (Fnd_View) state
       * element of ORDER.LINES". Conditions are printed next, then the attributes one level
       * deeper, then the references. State gets a "(DIRTY) " prefix when the record is dirty, and
       * identity is shown only when present.
       */
      private StringBuilder debugRecord(FndAbstractRecord record, int itemNo,
            String parentName, String arrayType) {
         StringBuilder debugMessage = new StringBuilder();
         String state = record.getState() == null ? "" : record.getState()
               .toString();
         if (record.isDirty())
            state = "(DIRTY) " + state;
         String identity = FndRecordInternals.getIdentity(record);
         if (identity != null)
            identity = " identity=" + identity;
         else
            identity = "";
         if (itemNo < 0) {
            debugMessage.append(formatLine("&1 (Fnd_View) &2 " + identity,
                  record.getName(), state, "", "", ""));
         } else {
            debugMessage.append(formatLine(
                  "&1:&2 (Fnd_View) &3 element of &4.&5 " + identity, String
                        .valueOf(itemNo), record.getName(), state, parentName,
                  arrayType));
         }
         // Only nested condition records are printed here; each becomes a single CONDITION line
         // before the attributes.
         FndAbstractRecord.Iterator records = record.records();
         while (records.hasNext()) {
            FndAbstractRecord conditionRecord = records.next();

            if ((conditionRecord instanceof FndCondition)
                  || (conditionRecord instanceof FndSimpleCondition)) {
               debugMessage.append(formatLine("CONDITION:&1",debugAdditionalCondition(
                     conditionRecord).toString(), "", "", "", ""));
            }
         }
         pushDebugIndent();
         int attrCount = record.getAttributeCount();
         // The key prefix makes the TreeMap order simple attributes ("A+") first, then aggregates
         // ("G+"), then vector arrays ("V+"), each alphabetically by name. The appended index
         // keeps the keys distinct. For example, NAME at index 0 becomes "A+NAME+0".
         SortedMap<String, FndAttribute> map = new TreeMap<String, FndAttribute>();
         for (int i = 0; i < attrCount; i++) {
            FndAttribute element = record.getAttribute(i);
            String key = element.getName() + "+" + i;
            if (element.isVector())
               key = "V+" + key;
            else if (element.getType().equals(FndAttributeType.AGGREGATE))
               key = "G+" + key;
            else
               key = "A+" + key;
            map.put(key, element);
         }
         Iterator<FndAttribute> attrIter = map.values().iterator();
         // Loops attrCount times over the sorted values, so attributes come out in key order
         // rather than in declaration order.
         for (int i = 0; i < attrCount; i++) {
            if (attrIter.hasNext()) {
               FndAttribute element = attrIter.next();
               // An existing array prints a header with its element count, then each element as a
               // nested view numbered from 1. The indent is pushed around each element, and the
               // element's own attributes go one level further.
               if (element.isVector()) {
                  if ((element).exist()) {
                     FndAbstractArray elementVector = (FndAbstractArray) element;
                     debugMessage
                           .append(formatLine("&1 (&2) (&3 elements):",
                                 attributeName(element),
                                 attributeType(element), String.valueOf(elementVector.size()),
                                 "", ""));
                     for (int j = 0; j < elementVector.size(); j++) {
                        pushDebugIndent();
                        debugMessage.append(debugRecord(FndAttributeInternals
                              .internalGet(elementVector, j), j + 1, record
                              .getName(), element.getName()).toString());
                        popDebugIndent();
                     }
                  } else {
                     debugMessage.append(formatLine(
                           "&1 (Array) Non_Existent", attributeName(element),"", "",
                           "", ""));
                  }
               } else if (element instanceof FndSimpleArray) {
                  debugSimpleArray(debugMessage, (FndSimpleArray) element);
               } else if (!element.exist()) {
                  debugMessage.append(formatLine("&1 (&2) Non_Existent",
                        attributeName(element), attributeType(element), "", "", ""));
               } else if (FndAttributeInternals.internalGetValue(element) == null) {
                  debugMessage.append(formatLine("&1 (&2) Null",
                		  attributeName(element), attributeType(element), "", "", ""));
               } else if (element.getType().equals(FndAttributeType.AGGREGATE)) {
                  // Aggregates recurse with itemNo -1, so the nested record gets a top-level style
                  // header under the attribute line.
                  FndAbstractRecord elementRecord = FndAttributeInternals
                        .internalGetRecord((FndAbstractAggregate) element);
                  debugMessage.append(formatLine("&1 (&2):", attributeName(element),
                        attributeType(element), "", "", ""));
                  pushDebugIndent();
                  debugMessage.append(debugRecord(elementRecord, -1,
                        elementRecord.getName(), elementRecord.getName())
                        .toString());
                  popDebugIndent();
               } else {
                  if (element.getType().equals(FndAttributeType.ENUMERATION)) {
                     String value = element.toString();
                     debugMessage.append(formatLine("&1 (&2) = &3", attributeName(element),
                           attributeType(element), value, "", ""));
                  } else if (element.getType().equals(FndAttributeType.BINARY)) {
                     // Binary values print their byte count together with the image chosen by
                     // binaryValueImage.
                     byte[] data = ((FndBinary) element).getValue();
                     String value = binaryValueImage(data);
                     debugMessage.append(formatLine("&1 (&2) = &3 bytes: &4",
                           attributeName(element), attributeType(element), Integer.toString(data.length), value, ""));
                  } else {
                     String value;
                     if (FndAttributeInternals.internalGetValue(element) == null) {
                        value = null;
                     } else {
                        // Attributes whose metadata marks them encrypted are printed in encrypted
                        // form instead of their plain value. An encryption failure becomes an
                        // IfsRuntimeException naming the attribute and the record.
                        if (element.getMeta().isEncrypted()) {
                           try {
                              value = FndAttributeInternals
                                    .encryptString(FndAttributeInternals.internalGetValue(element).toString());
                           }
                           catch (EncryptionException e) {
                              throw new IfsRuntimeException(e,Texts.ENCRYPTERROR,element.getName(),record.getName(),e.getMessage());
                           }
                        } else {
                           value = FndAttributeInternals.internalGetValue(element).toString();
                        }
                     }
                     debugMessage.append(formatLine("&1 (&2) = &3", attributeName(element),
                           attributeType(element), value, "", ""));
                  }
               }
            } else {
               // Reached only if the map yields fewer entries than attrCount.
               debugMessage.append(">>> NO MORE ATTRIBUTES!!! <<<\n");
            }
         }
         // References are written while the attribute indent is still pushed, so they line up with
         // the attributes.
         debugReferences(record, debugMessage);
         popDebugIndent();
         return debugMessage;
      }

      /**
       * Renders a condition tree as one line. For a simple condition it collects the NAME,
       * OPERATOR, OPERAND and OPERAND2 attributes and every VALUE attribute, in attribute order;
       * null values are kept as null entries.
       */
      private StringBuilder debugAdditionalCondition(FndAbstractRecord record) {
         if (record instanceof FndSimpleCondition) {
            String condName = "";
            List<String> condValue = new ArrayList<String>();
            FndAlpha condOperator = null;
            FndAttribute operand = null;
            FndAttribute operand2 = null;
            int attrCount = record.getAttributeCount();
            for (int i = 0; i < attrCount; i++) {
               FndAttribute element = record.getAttribute(i);
               switch (element.getName()) {
               case "NAME":
                  condName = element.toString();
                  break;
               case "VALUE":
                  Object attrValue = FndAttributeInternals
                        .internalGetValue(element);
                  if (attrValue == null) {
                     condValue.add(null);
                  } else {
                     condValue.add(attrValue.toString());
                  }
                  break;
               case "OPERATOR":
                  condOperator = (FndAlpha) element;
                  break;
               case "OPERAND":
                  operand = element;
                  break;
               case "OPERAND2":
                  operand2 = element;
                  break;
               }
            }
            String condOperValue = (condOperator == null) ? null : condOperator
                  .getValue();
            // With an OPERAND, the template prints name, operand, operator and second operand; a
            // missing OPERAND2 shows as "null" through String.valueOf. Without an OPERAND at least
            // two VALUE entries are needed, because get(1) is read.
            if (FndQueryOperator.isBetweenOperator(condOperator)) {
               if (operand != null) {
                  return formatMessage(new StringBuilder("(:&1 :&2 &3 :&4)"), condName,
                        operand.toString(), condOperValue, String
                              .valueOf(operand2), "");
               } else {
                  return formatMessage(new StringBuilder("(&1 &2 &3 &4)"), condName, condValue
                        .get(0), condOperValue, condValue.get(1), "");
               }
            } else if (FndQueryOperator.isInOperator(condOperator)) {
               // All values are joined with commas inside brackets, for example values a, b, c
               // give "(NAME op [a,b,c])". A null first value becomes empty text, while later
               // nulls are appended as "null".
               StringBuilder value = new StringBuilder(
                     ((condValue.isEmpty()) || (condValue.get(0) == null)) ? "" : condValue
                           .get(0));
               for (int i = 1; i < condValue.size(); i++) {
                  value.append(",").append(condValue.get(i)); // TODO: Should
                                                              // null values be
                                                              // added?
               }
               return formatMessage(new StringBuilder("(&1 &2 [&3])"), condName,
                     condOperValue, value.toString(), "", "");
            } else if (FndQueryOperator.isLikeOperator(condOperator)
                  && (condValue.size() == 2)) {
               return formatMessage(new StringBuilder("(&1 &2 '&3' [&4])"), condName,
                     condOperValue, condValue.get(0), condValue.get(1), "");
            } else {
               // A comparison against another attribute prints both names with ':' prefixes.
               // Otherwise the first value is printed, and "Null" is shown when there is no value
               // or the first value is null.
               if (operand != null) {
                  return formatMessage(new StringBuilder("(:&1 &2 :&3)"), condName,
                        condOperValue, operand.toString(), "", "");
               } else {
                  if (condValue.isEmpty()) {
                     return formatMessage(new StringBuilder("(&1 &2 &3)"), condName,
                           condOperValue, "Null", "", "");
                  } else {
                     String condValueStr;
                     if (condValue.get(0) != null) {
                        condValueStr = condValue.get(0);
                     } else {
                        condValueStr = "Null";
                     }
                     return formatMessage(new StringBuilder("(&1 &2 &3)"), condName,
                           condOperValue, condValueStr, "", "");
                  }
               }
            }
         } else if (record instanceof FndDetailCondition) {
            // A detail condition prints its category on its own line, then the nested detail
            // record one indent level deeper. It ends with the current indent so the newline
            // formatLine adds next closes an indented line.
            StringBuilder debugMessage = new StringBuilder();
            String category = record.getAttribute("CATEGORY").toString();
            FndAbstractRecord detail = (FndAbstractRecord) FndAttributeInternals
                  .internalGetValue(record.getAttribute("DETAIL"));
            debugMessage.append(category).append("\n");
            pushDebugIndent();
            debugMessage.append(debugRecord(detail, -1, record.getName(),
                  detail.getName()).toString());
            popDebugIndent();
            debugMessage.append(indent());
            return debugMessage;
         } else if (record instanceof FndCondition) {
            // A compound condition formats its left and right sub-conditions recursively and joins
            // them with its category value, so nested conditions show as nested parentheses.
            FndCondition cond = (FndCondition) record;
            FndAbstractRecord left = (FndAbstractRecord) FndAttributeInternals
                  .internalGetValue(cond.left);
            FndAbstractRecord right = (FndAbstractRecord) FndAttributeInternals
                  .internalGetValue(cond.right);
            return formatMessage(new StringBuilder("(&1 &2 &3)"),
                  debugAdditionalCondition(left).toString(),
                  cond.category.getValue(),
                  debugAdditionalCondition(right).toString(), "", "");
         } else {
            // Any other record type yields null; debugRecord calls this only for FndCondition and
            // FndSimpleCondition records.
            return null;
         }
      }

      /**
       * Lists each attribute as "n:$NAME:TYPE = value", leaving out ":TYPE" when the type is
       * UNKNOWN. Vector attributes become nested numbered blocks. Numbering counts every
       * attribute, arrays included, and nested records continue after it. For example, 3
       * attributes and 2 nested records give records numbered 4 and 5.
       */
      private StringBuilder parseContext(FndAbstractRecord record) {
         int i = 0;
         StringBuilder debugMessage = new StringBuilder();
         pushDebugIndent();
         int attrCount = record.getAttributeCount();
         for (int attrIndex = 0; attrIndex < attrCount; attrIndex++) {
            FndAttribute element = record.getAttribute(attrIndex);
            String value;
            if (element.isVector()) {
               FndAbstractArray elementVector = (FndAbstractArray) element;
               debugMessage.append(formatLine("&1 (Array) (&2 elements):", element.getName(),
            		   String.valueOf(elementVector.size()) ,"",
                     "", ""));
               for (int j = 0; j < elementVector.size(); j++) {
                  pushDebugIndent();
                  debugMessage.append(parseContext(FndAttributeInternals
                        .internalGet(elementVector, j)).toString());
                  popDebugIndent();
               }
            } else {
               if (FndAttributeInternals.internalGetValue(element) == null) {
                  value = "Null";
               } else {
                  value = FndAttributeInternals.internalGetValue(element).toString();
                  // OUTPUT, matched trimmed and case-insensitively, is cut when 20 or more
                  // characters long. A 50-character value becomes its first 20 characters followed
                  // by " ......[Size=50]". PASSWORD, matched exactly, is masked; a null password
                  // still prints "Null".
                  if (element.getName().trim().equalsIgnoreCase("OUTPUT")
                        && value.length() >= 20) {
                     value = formatMessage(new StringBuilder("&1 ......[Size=&2]"), value.substring(0, 20),
                           String.valueOf(value.length()), "", "", "").toString();
                  } else if (element.getName().equals("PASSWORD")){
                     value = "*********";
                  }
               }
               debugMessage
                     .append(formatLine("&1:$&2&3&4 = &5", String.valueOf(i + 1), element.getName(),
                           (element.getType() == FndAttributeType.UNKNOWN) ? ""
                                 : ":", (element.getType() == FndAttributeType.UNKNOWN) ? ""
                                 : element.getType().toString(), value));
            }
            i++;
         }
         int k = 0;
         FndAbstractRecord.Iterator records = record.records();
         while (records.hasNext()) {
            FndAbstractRecord elementRecord = records.next();
            // Each nested record gets a numbered "n:$NAME=" line, followed by its own attributes
            // one level deeper.
            debugMessage.append(formatLine("&1:&2&3=", String.valueOf(i + (k++) + 1), "$",
                  elementRecord.getName(), "", ""));
            debugMessage.append(parseContext(elementRecord).toString());
         }
         popDebugIndent();
         return debugMessage;
      }

      /**
       * Nothing is written when the record has no compound references. Each reference line looks
       * like "REF (ATTR1, OTHER.ATTR2) Primary_Key", where attributes from another record are
       * prefixed with that record's type. The loop makes one extra pass, at i == count, to print
       * the parent key. That pass is skipped when one of the listed references was itself the
       * parent key.
       */
      private void debugReferences(FndAbstractRecord rec, StringBuilder buf) {
         int count = rec.getCompoundReferenceCount();
         if (count == 0)
            return;
         buf.append(formatLine("References (&1):", String.valueOf(count), "", "", "", ""));
         pushDebugIndent();
         boolean hasOwnParentKey = false; // have parent key of my own, the last
                                          // reference is unnecessary
         for (int i = 0; (i <= count) && ((i != count) || !hasOwnParentKey); i++) {
            // The extra pass uses getParentKey; a null parent key ends the loop through the break
            // below.
            FndCompoundReference ref = (i < count) ? rec
                  .getCompoundReference(i) : rec.getParentKey();
            if (ref == null)
               break;
            FndAttribute.Iterator refIterator = ref.iterator();
            StringBuilder attrList = new StringBuilder();
            while (refIterator.hasNext()) {
               FndAttribute att = refIterator.next();
               if (attrList.length() > 0)
                  attrList.append(", ");
               FndAbstractRecord parent = att.getParentRecord();
               if ((parent != null) && !parent.equals(rec))
                  attrList.append(parent.getType()).append(".");
               attrList.append(att.getName());
            }
            String isA = "";
            // Identity comparisons decide the label: a reference that is both primary and parent
            // key gets both names and also suppresses the extra parent-key pass.
            if ((ref == rec.getPrimaryKey()) && (ref == rec.getParentKey())) {
               isA = " Primary_Key, Parent_Key";
               hasOwnParentKey = true;
            } else if (ref == rec.getPrimaryKey()) {
               isA = " Primary_Key";
            } else if (ref == rec.getParentKey()) {
               isA = " Parent_Key";
               hasOwnParentKey = true;
            }
            buf.append(formatLine("&1 (&2)&3", ref.getName(), attrList.toString(), isA, "", ""));
         }
         popDebugIndent();
      }

      /**
       * Unlike the variant used inside record dumps, this prints every compound reference with its
       * attributes' current values on separate lines. The parent key is marked inline, and the
       * result goes straight to the debug logger.
       */
      private void debugReferences(FndAbstractRecord rec) {
         if (rec != null) {
            Logger logger = findDebugLogger();
            if (logger != null) {
               FndCompoundReference contRef = rec.getParentKey();
               StringBuilder buf = new StringBuilder(256);
               buf.append(formatLine("&1 references:",rec.getName(), "", "", "", ""));
               pushDebugIndent();
               for (int i = 0; i < rec.getCompoundReferenceCount(); i++) {
                  FndCompoundReference ref = rec.getCompoundReference(i);
                  buf.append(formatLine("&1&2", ref.getName(),
                        ref == contRef ? " (parent key)" : "", "", "", ""));
                  pushDebugIndent();
                  FndAttribute.Iterator refIterator = ref.iterator();
                  while (refIterator.hasNext()) {
                     FndAttribute att = refIterator.next();
                     // Each attribute shows "Non_Existent", "Null", or "= value", in that order of
                     // precedence.
                     String value = !att.exist() ? "Non_Existent"
                           : (att.isNull() ? "Null" : ("= " + att.toString()));
                     buf.append(formatLine("&1 &2 &3",att.getType().getName(), att.getName(),
                           value, "", ""));
                  }
                  popDebugIndent();
               }
               popDebugIndent();
               printDebug(logger, buf.toString());
            }
         }
      }

      /**
       * The header is "SimpleArray of " plus the element's Java type, with " (DIRTY)" when
       * modified. The value is chosen by element type, and an unknown type prints an explanatory
       * message instead of values. A ParseException from the typed getters is rethrown as an
       * IfsRuntimeException.
       */
      private void debugSimpleArray(StringBuilder debugMessage, FndSimpleArray arr) {
         FndSimpleArray.ElementType elemType = arr.getElementType();
         String attrType = "SimpleArray of " + elemType.getJavaType();
         if (arr.isDirty())
            attrType += " (DIRTY)";
         String attrName = arr.getName();
         if (!arr.exist()) {
            debugMessage.append(formatLine("&1 &2 Non_Existent", attrType, attrName, "", "", ""));
         } else if (arr.isNull()) {
            debugMessage.append(formatLine("&1 &2 Null", attrType, attrName, "", "", ""));
         } else {
            String value;
            try {
               if (elemType == FndSimpleArray.STRING) {
                  value = formatStringArray(arr.getStringArray());
               } else if (elemType == FndSimpleArray.DATE) {
                  value = formatDateArray(arr.getDateArray());
               } else if (elemType == FndSimpleArray.DOUBLE) {
                  value = formatDoubleArray(arr.getDoubleArray());
               } else if (elemType == FndSimpleArray.BOOLEAN) {
                  value = formatBooleanArray(arr.getBooleanArray());
               } else if (elemType == FndSimpleArray.LONG) {
                  value = formatLongArray(arr.getLongArray());
               } else if (elemType == FndSimpleArray.BINARY) {
                  value = formatBinaryArray(arr.getBinaryArray());
               } else {
                  value = "Invalid FndSimpleArray.ElementType: " + elemType;
               }
            } catch (ParseException e) {
               throw new IfsRuntimeException(e, Texts.SIMPLEARRAYCONVERSION, e
                     .toString());
            }
            debugMessage.append(formatLine("&1 &2 = &3", attrType, attrName, value, "", ""));
         }
      }
   }
}
