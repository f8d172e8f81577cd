package ifs.fnd.log;

/**
 * Receives every log line written on a thread while it is registered with that thread's
 * ThreadLoggers. FndContext collects its debug output through one.
 */
@FunctionalInterface
public interface LoggerOutput {

   /**
    * Called with one formatted log line, ending with a line separator.
    */
   void print(String text);
}
