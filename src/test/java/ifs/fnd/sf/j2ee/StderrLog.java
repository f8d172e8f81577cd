package ifs.fnd.sf.j2ee;

import static org.junit.Assert.fail;

import ifs.fnd.log.LogMgr;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * The framework's log as written to System.err, for tests of beans that run on the resource
 * adapter's threads: start copies System.err into a buffer at the given level, await waits for a
 * text after the last one found, and stop puts System.err back.
 */
final class StderrLog
{
   private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
   private static PrintStream err;
   private static int logStart;

   private StderrLog()
   {
   }

   static void start(String level)
   {
      err = System.err;
      System.setErr(new PrintStream(new OutputStream()
      {
         @Override
         public void write(int b)
         {
            err.write(b);
            synchronized (log)
            {
               log.write(b);
            }
         }
      }, true));
      LogMgr.setDefaultLevel(LogMgr.translateLogLevel(level));
   }

   static void stop()
   {
      LogMgr.setDefaultLevel(LogMgr.UNDEFINED);
      System.setErr(err);
   }

   static String text() throws UnsupportedEncodingException
   {
      synchronized (log)
      {
         return log.toString("UTF-8");
      }
   }

   /**
    * Waits up to ten seconds until the text is logged after the text found last.
    */
   static void await(String awaited) throws Exception
   {
      for (int i = 0; i < 100; i++)
      {
         String text = text();
         int at = text.indexOf(awaited, logStart);
         if (at >= 0)
         {
            logStart = at + awaited.length();
            return;
         }
         Thread.sleep(100);
      }
      fail("Not logged: " + awaited);
   }
}
