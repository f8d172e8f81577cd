package ifs.fnd.log;

import ifs.fnd.service.IfsProperties;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Hands out the loggers and holds their levels.
 * <p>
 * A logger's level is, in this order, the first one that is not UNDEFINED of: its thread level
 * (ThreadLoggers, set from FndContext's DEBUG flags), its category's default level, the default
 * level, and WARNING. The default level starts from the setting fnd.log.level (a level name such
 * as DEBUG, read through IfsProperties); the defaults change through the setDefault... methods
 * (FndDebug's setDebug... calls).
 * <p>
 * Log lines go to System.err and to the LoggerOutputs registered with the current thread.
 */
public final class LogMgr {

   /**
    * The levels, from no level set up to the most output; a logger writes the messages of its
    * level and of the levels below it.
    */
   public static final int UNDEFINED = 0;
   static final int ERROR = 1;
   static final int WARNING = 2;
   static final int INFO = 3;
   static final int TRACE = 4;
   public static final int DEBUG = 5;

   private static final String[] LEVEL_NAMES = {"UNDEFINED", "ERROR", "WARNING", "INFO", "TRACE", "DEBUG"};

   /**
    * Categories of the thread loggers, indexes into CATEGORY_NAMES.
    */
   static final int APPLICATION   = 0;
   static final int CALL_SEQUENCE = 1;
   static final int DATABASE      = 2;
   static final int REQUEST       = 3;
   static final int RESPONSE      = 4;

   static final String[] CATEGORY_NAMES = {"Application", "CallSequence", "Database", "Request", "Response"};

   /**
    * The setting with the default level name, for example DEBUG.
    */
   private static final String LOG_LEVEL_PROPERTY = "fnd.log.level";

   private static final int[] defaultLevels = new int[CATEGORY_NAMES.length];

   private static int defaultLevel;

   /**
    * Every logger, so that a change of a default level reaches their flags. Thread loggers drop
    * out when their thread's ThreadLoggers is gone.
    */
   private static final Set<Logger> loggers = Collections.newSetFromMap(new WeakHashMap<Logger, Boolean>());

   private static final ConcurrentMap<String, Logger> sharedLoggers = new ConcurrentHashMap<>();

   private static final ThreadLocal<ThreadLoggers> threadLoggers = new ThreadLocal<ThreadLoggers>() {
      @Override
      protected ThreadLoggers initialValue() {
         return new ThreadLoggers();
      }
   };

   private static final TimingsLogger timingsLogger = register(new TimingsLogger("Timings"));

   static {
      // Last, so that the settings code finds the fields above ready if it logs.
      setDefaultLevel(translateLogLevel(IfsProperties.getSnapshot().getProperty(LOG_LEVEL_PROPERTY)));
   }

   private LogMgr() {
   }

   static Logger newLogger(String name, ThreadLoggers owner, int category) {
      return register(new Logger(name, owner, category));
   }

   private static <T extends Logger> T register(T logger) {
      synchronized (loggers) {
         logger.setLevel(getLevel(logger));
         loggers.add(logger);
      }
      return logger;
   }

   private static Logger getSharedLogger(String name) {
      return sharedLoggers.computeIfAbsent(name, n -> newLogger(n, null, -1));
   }

   /**
    * The level in effect for the logger (see the class comment).
    */
   static int getLevel(Logger logger) {
      int level = logger.owner == null ? UNDEFINED : logger.owner.levels[logger.category];
      if (level == UNDEFINED && logger.category >= 0)
         level = defaultLevels[logger.category];
      if (level == UNDEFINED)
         level = defaultLevel;
      return level == UNDEFINED ? WARNING : level;
   }

   private static void refreshAll() {
      synchronized (loggers) {
         for (Logger logger : loggers)
            logger.setLevel(getLevel(logger));
      }
   }

   /**
    * Writes one line to System.err and to the current thread's outputs.
    */
   static void write(String line) {
      System.err.println(String.format("%1$tF %1$tT.%1$tL [%2$s] %3$s",
                                       System.currentTimeMillis(), Thread.currentThread().getName(), line));
      for (LoggerOutput output : getThreadLoggers().outputs)
         output.print(line + System.lineSeparator());
   }

   /**
    * Returns the level with the given name, ignoring case; an unknown name or null gives
    * UNDEFINED.
    */
   public static int translateLogLevel(String level) {
      for (int i = 0; i < LEVEL_NAMES.length; i++)
         if (LEVEL_NAMES[i].equalsIgnoreCase(level))
            return i;
      return UNDEFINED;
   }

   public static Logger getFrameworkLogger() {
      return getSharedLogger("Framework");
   }

   public static Logger getSecurityLogger() {
      return getSharedLogger("Security");
   }

   public static Logger getIntegrationLogger() {
      return getSharedLogger("Integration");
   }

   public static Logger getClassLogger(Class<?> cls) {
      return getSharedLogger(cls.getName());
   }

   public static TimingsLogger getTimingsLogger() {
      return timingsLogger;
   }

   /**
    * The database, call sequence, request and response loggers are those of the current thread.
    */
   public static Logger getDatabaseLogger() {
      return getThreadLoggers().getDatabaseLogger();
   }

   public static Logger getCallSequenceLogger() {
      return getThreadLoggers().getCallSequenceLogger();
   }

   public static Logger getRequestLogger() {
      return getThreadLoggers().getRequestLogger();
   }

   public static Logger getResponseLogger() {
      return getThreadLoggers().getResponseLogger();
   }

   public static ThreadLoggers getThreadLoggers() {
      return threadLoggers.get();
   }

   /**
    * Sets the thread levels of the current thread back to UNDEFINED and forgets its last checked
    * logger. The registered outputs stay.
    */
   public static void reset() {
      ThreadLoggers tl = getThreadLoggers();
      tl.setLevel(UNDEFINED);
      tl.setLastCheckedLogger(null);
   }

   /**
    * Drops the current thread's loggers; the next call creates new ones.
    */
   public static void clearThreadLoggers() {
      threadLoggers.remove();
   }

   /**
    * The setting fnd.applicationName.
    */
   public static String getApplicationName() {
      return IfsProperties.getSnapshot().getApplicationName();
   }

   public static synchronized void setDefaultLevel(int level) {
      defaultLevel = level;
      refreshAll();
   }

   public static void setDefaultApplicationLevel(int level) {
      setDefaultLevel(APPLICATION, level);
   }

   public static void setDefaultCallSequenceLevel(int level) {
      setDefaultLevel(CALL_SEQUENCE, level);
   }

   public static void setDefaultDatabaseLevel(int level) {
      setDefaultLevel(DATABASE, level);
   }

   public static void setDefaultRequestLevel(int level) {
      setDefaultLevel(REQUEST, level);
   }

   public static void setDefaultResponseLevel(int level) {
      setDefaultLevel(RESPONSE, level);
   }

   private static synchronized void setDefaultLevel(int category, int level) {
      defaultLevels[category] = level;
      refreshAll();
   }
}
