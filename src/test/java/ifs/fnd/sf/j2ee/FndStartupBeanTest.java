/*
 * Checks that starting the container looks up both data sources and the connection factory,
 * logging each lookup and the framework's initialization, and that stopping it logs the
 * framework's shutdown. The log is caught by a thread logger output that appends into a string
 * builder.
 */
package ifs.fnd.sf.j2ee;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ifs.fnd.log.LogMgr;
import ifs.fnd.log.LoggerOutput;

import org.junit.Test;

import standin.container.AppServer;

public class FndStartupBeanTest
{
   @Test
   public void moduleStartLooksUpResourcesAndStopShutsDown()
   {
      // Stopped first so that the start below runs while the capture is registered.
      AppServer.stop();
      StringBuilder log = new StringBuilder();
      LoggerOutput out = log::append;
      LogMgr.getThreadLoggers().registerLoggerOutput(out);
      LogMgr.setDefaultLevel(LogMgr.translateLogLevel("INFO"));
      try
      {
         AppServer.start();
         assertNotNull(FndDataSource.FNDBAS.getDataSource());
         assertNotNull(FndDataSource.FNDBASXA.getDataSource());
         assertNotNull(FndConnectionFactory.DEFAULT.getConnectionFactory());
         assertTrue(log.toString(), log.indexOf("Looked up DataSource [FNDBASXA] with JNDI name [jdbc/fndbasXA]") >= 0);
         assertTrue(log.indexOf("Looked up FndConnectionFactory [DEFAULT] with JNDI name [BatchProcessorFactory]") >= 0);
         assertTrue(log.indexOf("Initializing J2EE framework") >= 0);
         AppServer.stop();
         assertTrue(log.indexOf("Shutting down J2EE framework") >= 0);
      }
      finally
      {
         // Undoes the level and the output so that later tests in the same JVM don't log into this
         // builder.
         LogMgr.setDefaultLevel(LogMgr.UNDEFINED);
         LogMgr.getThreadLoggers().unregisterLoggerOutput(out);
      }
   }
}
