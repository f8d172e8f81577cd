package ifs.fnd.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The loggers of one thread for the categories that a request can switch on for itself
 * (see FndContext's DEBUG flags): application code, call sequence, database access, request
 * and response arguments. A thread level of UNDEFINED means the category's default level from
 * LogMgr. Log lines written on the thread also go to its registered LoggerOutputs.
 */
public class ThreadLoggers {

   final int[] levels = new int[LogMgr.CATEGORY_NAMES.length];

   private final Logger[] loggers = new Logger[LogMgr.CATEGORY_NAMES.length];

   final List<LoggerOutput> outputs = new ArrayList<>();

   private Logger lastCheckedLogger;

   ThreadLoggers() {
      for (int i = 0; i < loggers.length; i++)
         loggers[i] = LogMgr.newLogger(LogMgr.CATEGORY_NAMES[i], this, i);
   }

   /**
    * Sets the level of all categories of this thread.
    */
   public void setLevel(int level) {
      Arrays.fill(levels, level);
      refresh();
   }

   public void setApplicationLevel(int level) {
      setLevel(LogMgr.APPLICATION, level);
   }

   public void setCallSequenceLevel(int level) {
      setLevel(LogMgr.CALL_SEQUENCE, level);
   }

   public void setDatabaseLevel(int level) {
      setLevel(LogMgr.DATABASE, level);
   }

   public void setRequestLevel(int level) {
      setLevel(LogMgr.REQUEST, level);
   }

   public void setResponseLevel(int level) {
      setLevel(LogMgr.RESPONSE, level);
   }

   private void setLevel(int category, int level) {
      levels[category] = level;
      refresh();
   }

   void refresh() {
      for (Logger logger : loggers)
         logger.setLevel(LogMgr.getLevel(logger));
   }

   /**
    * The get...Level methods return the level in effect, after the defaults are applied.
    */
   public int getApplicationLevel() {
      return loggers[LogMgr.APPLICATION].level;
   }

   public int getCallSequenceLevel() {
      return loggers[LogMgr.CALL_SEQUENCE].level;
   }

   public int getDatabaseLevel() {
      return loggers[LogMgr.DATABASE].level;
   }

   public int getRequestLevel() {
      return loggers[LogMgr.REQUEST].level;
   }

   public int getResponseLevel() {
      return loggers[LogMgr.RESPONSE].level;
   }

   public Logger getApplicationLogger() {
      return loggers[LogMgr.APPLICATION];
   }

   public Logger getCallSequenceLogger() {
      return loggers[LogMgr.CALL_SEQUENCE];
   }

   public Logger getDatabaseLogger() {
      return loggers[LogMgr.DATABASE];
   }

   public Logger getRequestLogger() {
      return loggers[LogMgr.REQUEST];
   }

   public Logger getResponseLogger() {
      return loggers[LogMgr.RESPONSE];
   }

   public Logger getLastCheckedLogger() {
      return lastCheckedLogger;
   }

   public void setLastCheckedLogger(Logger logger) {
      lastCheckedLogger = logger;
   }

   /**
    * An output already registered is not added twice.
    */
   public void registerLoggerOutput(LoggerOutput output) {
      if (!outputs.contains(output))
         outputs.add(output);
   }

   /**
    * Null or an output that is not registered is ignored.
    */
   public void unregisterLoggerOutput(LoggerOutput output) {
      outputs.remove(output);
   }
}
