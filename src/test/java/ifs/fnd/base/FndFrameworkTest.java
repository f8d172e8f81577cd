/*
 * Provides onFreshThread, which the other tests of this package use to run assertions on a new
 * thread, and checks that such a thread gets a J2EE context with settings.
 */
package ifs.fnd.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ifs.fnd.sf.j2ee.FndJ2eeContext;

import org.junit.Test;

public class FndFrameworkTest {

   /**
    * Runs the job on a new thread and rethrows what it threw.
    */
   static void onFreshThread(Runnable job) throws Throwable {
      // The lambda cannot assign a local, so the error is kept in an array; join makes the write
      // visible here.
      Throwable[] error = new Throwable[1];
      Thread thread = new Thread(() -> {
         try {
            job.run();
         } catch (Throwable e) {
            error[0] = e;
         } finally {
            // The context the job created is cleared before the thread ends, even when the job
            // fails.
            FndContext.clearCurrentContext();
         }
      });
      thread.start();
      thread.join();
      if (error[0] != null)
         throw error[0];
   }

   @Test
   public void freshThreadGetsJ2eeContextWithSettings() throws Throwable {
      onFreshThread(() -> {
         FndContext ctx = FndContext.getCurrentContext();
         assertTrue(ctx instanceof FndJ2eeContext);
         // A second call returns the context created by the first, not a new one.
         assertSame(ctx, FndContext.getCurrentContext());
         assertEquals(FndFramework.J2EE, FndFramework.getFramework().getType());
         assertNotNull(((FndJ2eeContext) ctx).getIfsProperties().getApplicationName());
      });
   }
}
