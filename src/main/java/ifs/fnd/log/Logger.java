package ifs.fnd.log;

import ifs.fnd.util.Str;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A named logger. The public flags tell whether a message of that level is written, so callers
 * can skip building it: {@code if (log.debug) log.debug("Value is &1", value);}.
 * Messages carry the placeholders &amp;1 to &amp;n, replaced by the parameters in order.
 * Errors are always written.
 * <p>
 * The levels, from least to most output, are ERROR, WARNING, INFO, TRACE and DEBUG; a flag is
 * true when the logger's level is at least that level.
 */
public class Logger {

   public boolean warning;
   public boolean info;
   public boolean trace;
   public boolean debug;

   private final String name;

   /**
    * The thread loggers this logger belongs to, or null for a logger shared by all threads.
    */
   final ThreadLoggers owner;

   /**
    * Index of the thread category (LogMgr.APPLICATION ...), or -1.
    */
   final int category;

   /**
    * The level the flags were last set from.
    */
   int level;

   Logger(String name, ThreadLoggers owner, int category) {
      this.name = name;
      this.owner = owner;
      this.category = category;
   }

   void setLevel(int level) {
      this.level = level;
      warning = level >= LogMgr.WARNING;
      info = level >= LogMgr.INFO;
      trace = level >= LogMgr.TRACE;
      debug = level >= LogMgr.DEBUG;
   }

   public void debug(String msg, Object... params) {
      if (debug) write("DEBUG", null, null, msg, params);
   }

   public void debug(Throwable t, String msg, Object... params) {
      if (debug) write("DEBUG", null, t, msg, params);
   }

   public void debug(Tags tags, String msg, Object... params) {
      if (debug) write("DEBUG", tags, null, msg, params);
   }

   public void trace(String msg, Object... params) {
      if (trace) write("TRACE", null, null, msg, params);
   }

   public void trace(Throwable t, String msg, Object... params) {
      if (trace) write("TRACE", null, t, msg, params);
   }

   public void trace(Tags tags, String msg, Object... params) {
      if (trace) write("TRACE", tags, null, msg, params);
   }

   public void info(String msg, Object... params) {
      if (info) write("INFO", null, null, msg, params);
   }

   public void info(Throwable t, String msg, Object... params) {
      if (info) write("INFO", null, t, msg, params);
   }

   public void info(Throwable t) {
      if (info) write("INFO", null, t, "");
   }

   public void warning(String msg, Object... params) {
      if (warning) write("WARNING", null, null, msg, params);
   }

   public void warning(Throwable t, String msg, Object... params) {
      if (warning) write("WARNING", null, t, msg, params);
   }

   public void error(String msg, Object... params) {
      write("ERROR", null, null, msg, params);
   }

   public void error(Throwable t, String msg, Object... params) {
      write("ERROR", null, t, msg, params);
   }

   public void error(Throwable t) {
      write("ERROR", null, t, "");
   }

   /**
    * Writes the text as it is, whatever the level.
    */
   public void log(String text) {
      LogMgr.write(text);
   }

   private void write(String level, Tags tags, Throwable t, String msg, Object... params) {
      StringBuilder buf = new StringBuilder();
      buf.append(level).append(' ').append(name).append(": ");
      if (tags != null)
         buf.append('[').append(tags).append("] ");
      buf.append(format(msg, params));
      if (t != null) {
         StringWriter trace = new StringWriter();
         t.printStackTrace(new PrintWriter(trace));
         buf.append(System.lineSeparator()).append(trace.toString().trim());
      }
      LogMgr.write(buf.toString());
   }

   /**
    * Replaces &amp;1 to &amp;n with the parameters, as Str.formatMessage does; "&amp;2" with only
    * one parameter stays as it is. Parameters that the message does not refer to are appended after
    * a space each, so a call like {@code error("checkVersions", text)} still shows the text.
    * Without parameters the message is returned unchanged.
    */
   static String format(String msg, Object... params) {
      if (params == null || params.length == 0)
         return msg;
      String text = String.valueOf(msg);
      StringBuilder buf = new StringBuilder(Str.formatMessage(text, false, params));
      for (int i = 0; i < params.length; i++)
         if (!text.matches("(?s).*&" + (i + 1) + "(?!\\d).*"))
            buf.append(' ').append(params[i]);
      return buf.toString();
   }
}
