/*
 * Tests how the debug flags set on an FndContext, and the switches of FndDebug, set the log levels
 * of this thread's loggers from LogMgr and fill the debug output kept on the context. Each test
 * sets flags, then checks logger levels, FndDebug queries and the collected text.
 * FndFrameworkTest.onFreshThread checks from a new thread which settings reach other threads.
 * tearDown turns all debug off and clears the current context, so levels set by one test do not
 * leak into the next.
 */
package ifs.fnd.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ifs.fnd.log.LogMgr;
import ifs.fnd.log.ThreadLoggers;
import ifs.fnd.remote.FndRemoteContext;

import org.junit.After;
import org.junit.Test;

public class FndContextDebugTest {

   @After
   public void tearDown() {
      FndDebug.setDebugAll(false);
      FndContext.clearCurrentContext();
   }

   @Test
   public void contextDebugFlagsSetThreadLevelsAndCollectOutput() throws Throwable {
      FndContext ctx = new FndRemoteContext();
      // The context is made current so that FndDebug.debug below writes into its output.
      FndContext.setCurrentContext(ctx);
      ThreadLoggers loggers = LogMgr.getThreadLoggers();

      ctx.setDebugApplicationCode(true);
      assertEquals(LogMgr.DEBUG, loggers.getApplicationLevel());
      assertTrue(loggers.getApplicationLogger().debug);
      // Only the application code level is raised; the call sequence logger stays off.
      assertFalse(loggers.getCallSequenceLogger().debug);

      // DB_ACCESS defaults to TRACE: trace is on, debug is not.
      ctx.setDebugDbAccess(true);
      assertEquals(LogMgr.translateLogLevel("trace"), loggers.getDatabaseLevel());
      assertFalse(loggers.getDatabaseLogger().debug);
      assertTrue(FndDebug.isDebugDbAccessOn());

      FndDebug.debug("Value is &1", "X");
      // The collected output is the assertion message, so a failure shows what was written.
      assertTrue(ctx.getDebugOutput(), ctx.getDebugOutput().contains("Value is X"));

      // The levels belong to this thread only.
      FndFrameworkTest.onFreshThread(() -> assertFalse(FndDebug.isDebugOn()));

      // Turning all flags off also lowers the application logger and drops the collected output,
      // so getDebugOutput returns null again.
      ctx.setDebugAll(false);
      assertFalse(loggers.getApplicationLogger().debug);
      assertFalse(FndDebug.isDebugOn());
      assertNull(ctx.getDebugOutput());
   }

   @Test
   public void fndDebugSetsDefaultLevelsThatContextFlagsOverride() throws Throwable {
      // FndDebug.setDebugAll is not tied to this thread: it raises the framework logger and a new
      // thread also sees application code debug on.
      FndDebug.setDebugAll(true);
      assertTrue(LogMgr.getFrameworkLogger().debug);
      FndFrameworkTest.onFreshThread(() -> assertTrue(FndDebug.isDebugApplicationCodeOn()));

      // The context flag for DB_ACCESS sets the database level to trace, overriding the debug
      // default, while the application logger keeps the default.
      FndContext.getCurrentContext().setDebugDbAccess(true);
      ThreadLoggers loggers = LogMgr.getThreadLoggers();
      assertFalse(loggers.getDatabaseLogger().debug);
      assertTrue(loggers.getApplicationLogger().debug);

      FndDebug.setDebugAll(false);
      assertFalse(LogMgr.getFrameworkLogger().debug);
   }

   @Test
   public void flagsTurnOnAndOffOnAFreshContext() {
      // Turning flags off on new contexts that are never made current must not throw.
      new FndRemoteContext().setDebugAll(false);
      new FndRemoteContext().setDebugDbAccess(false);
      FndContext ctx = new FndRemoteContext();
      ctx.setDebugAll(true);
      assertTrue(ctx.isdebugOn());
      ctx.setDebugAll(false);
      assertFalse(ctx.isdebugOn());
   }
}
