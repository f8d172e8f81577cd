package ifs.fnd.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ifs.fnd.log.LogMgr;
import ifs.fnd.sf.j2ee.FndJ2eeContext;

import org.junit.Test;

public class FndFrameworkTest {

   /**
    * Runs the job on a new thread and rethrows what it threw.
    */
   static void onFreshThread(Runnable job) throws Throwable {
      Throwable[] error = new Throwable[1];
      Thread thread = new Thread(() -> {
         try {
            job.run();
         } catch (Throwable e) {
            error[0] = e;
         } finally {
            FndContext.clearCurrentContext();
         }
      });
      thread.start();
      thread.join();
      if (error[0] != null)
         throw error[0];
   }

   @Test
   public void freshThreadGetsJ2eeContextWithSettingsAndLoggers() throws Throwable {
      onFreshThread(() -> {
         FndContext ctx = FndContext.getCurrentContext();
         assertTrue(ctx instanceof FndJ2eeContext);
         assertSame(ctx, FndContext.getCurrentContext());
         assertEquals(FndFramework.J2EE, FndFramework.getFramework().getType());
         String appName = ((FndJ2eeContext) ctx).getIfsProperties().getApplicationName();
         assertNotNull(appName);
         assertEquals(appName, LogMgr.getApplicationName());

         StringBuilder out = new StringBuilder();
         LogMgr.getThreadLoggers().registerLoggerOutput(out::append);
         LogMgr.getFrameworkLogger().warning("Framework &1 started in &2 (&3)", FndFramework.J2EE, "test");
         // FndFramework's own form: a method tag and a text without placeholders.
         LogMgr.getFrameworkLogger().warning("checkVersions", "Different versions");
         assertTrue(out.toString(), out.toString().contains("WARNING Framework: Framework J2EE started in test (&3)"));
         assertTrue(out.toString(), out.toString().contains("checkVersions Different versions"));
      });
   }
}
