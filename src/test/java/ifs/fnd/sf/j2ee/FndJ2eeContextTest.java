/*
 * Checks through the container's TxProbe bean that a storage save made in a method running without
 * a transaction fails with a SystemException whose message says save was called outside
 * transaction scope.
 */
package ifs.fnd.sf.j2ee;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ifs.fnd.base.FndFramework;
import ifs.fnd.base.SystemException;

import org.junit.Test;

import standin.container.AppServer;

/**
 * Through the test bean TxProbe in the container.
 */
public class FndJ2eeContextTest
{
   @Test
   public void saveWithoutTransactionIsTransRequired() throws Exception
   {
      TxProbeLocal probe = AppServer.lookup("server-ejb", "TxProbe");
      try
      {
         probe.saveWithoutTransaction(FndFramework.getFramework().newContext());
         // Reached only if the save did not throw.
         fail();
      }
      catch (SystemException e)
      {
         assertTrue(e.getMessage(), e.getMessage().startsWith("Standard storage operation [save] has been called outside transaction scope"));
      }
   }
}
