/*
 * Tests the text that FndDebug produces: the dump of a record's attributes from formatDebugRecord,
 * and the shortening of long values by debugContext. The second test catches the application
 * logger's output in a StringBuilder through a LoggerOutput registered on this thread's loggers.
 */
package ifs.fnd.base;

import static org.junit.Assert.assertTrue;

import ifs.fnd.log.LogMgr;
import ifs.fnd.log.LoggerOutput;
import ifs.fnd.log.ThreadLoggers;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.TestViews;

import org.junit.After;
import org.junit.Test;

public class FndDebugTest {

   @After
   public void tearDown() {
      FndContext.clearCurrentContext();
   }

   @Test
   public void formatDebugRecordShowsValues() throws Exception {
      TestViews.Person p = new TestViews.Person();
      p.id.setValue(42);
      p.name.setValue("Ada");
      String text = FndDebug.formatDebugRecord(p);
      assertTrue(text, text.contains("PERSON (Fnd_View)"));
      assertTrue(text, text.contains("ID/* (Integer (DIRTY)) = 42"));
      assertTrue(text, text.contains("NAME/*M (Text (DIRTY)) = Ada"));
      // HEIGHT was never set, so its line shows no state and Non_Existent instead of a value.
      assertTrue(text, text.contains("HEIGHT/Q (Number) Non_Existent"));
   }

   @Test
   public void longOutputInTheContextDumpIsShortenedOnItsLine() {
      FndRecord rec = new FndRecord("DEBUG");
      // The value has 31 characters; the dump keeps the first 20 and adds ......[Size=31].
      rec.add("OUTPUT", "0123456789012345678901234567890");
      StringBuilder text = new StringBuilder();
      LoggerOutput output = text::append;
      ThreadLoggers loggers = LogMgr.getThreadLoggers();
      // Without the debug level debugContext would write nothing to the application logger.
      loggers.setApplicationLevel(LogMgr.DEBUG);
      loggers.registerLoggerOutput(output);
      try {
         FndDebug.debugContext(rec, loggers.getApplicationLogger());
      } finally {
         // Unregistered in finally so the output stays off this thread's loggers for later tests.
         loggers.unregisterLoggerOutput(output);
      }
      String nl = System.lineSeparator();
      // The dumped line ends with its own newline, then the platform line separator of the log
      // line.
      assertTrue(text.toString(), text.toString().endsWith(" = 01234567890123456789 ......[Size=31]\n" + nl));
   }
}
