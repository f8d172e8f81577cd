package ifs.fnd.log;

/**
 * Logs how long named operations, such as SQL statements, take. Each counter is written at
 * debug level when it finishes.
 */
public class TimingsLogger extends Logger {

   TimingsLogger(String name) {
      super(name, null, -1);
   }

   /**
    * The returned counter is already running.
    */
   public Counter createCounter(String name) {
      return new Counter(name);
   }

   /**
    * Adds up the time between start (or creation) and stop, and logs the sum on finish.
    */
   public final class Counter {

      private final String name;
      private long startTime = System.nanoTime();
      private boolean running = true;
      private long elapsed;

      private Counter(String name) {
         this.name = name;
      }

      public void start() {
         startTime = System.nanoTime();
         running = true;
      }

      public void stop() {
         if (running)
            elapsed += System.nanoTime() - startTime;
         running = false;
      }

      public void finish() {
         stop();
         if (debug)
            debug("&1 ms: &2", elapsed / 1000000, name);
      }
   }
}
