/*
 * Checks FndAbstractBean through the TxProbe bean: in a nested call REQUIRED, MANDATORY and
 * SUPPORTS join the outer transaction, REQUIRES_NEW starts another, and NOT_SUPPORTED and no
 * attribute run without one, while the caller's context is passed through. It also checks rollback
 * through a registered implementation bean and the error raised for one that is not registered.
 */
package ifs.fnd.sf.j2ee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.FndFramework;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.container.AppServer;

/**
 * Through the test beans TxProbe (activity) and TxWorker (implementation) in the container.
 */
public class FndAbstractBeanTest
{
   /**
    * Looked up once and shared by all tests.
    */
   private static TxProbeLocal probe;

   @BeforeClass
   public static void lookup() throws Exception
   {
      probe = AppServer.lookup("server-ejb", "TxProbe");
   }

   private static FndContext newContext()
   {
      return FndFramework.getFramework().newContext();
   }

   @Test
   public void transactionAttributesMapToFndTransactionAndNestedCallJoinsContext()
   {
      FndContext ctx = newContext();
      Map<String, Object> seen = probe.nested(ctx);
      Object outer = seen.get("outer");
      assertNotNull(outer);
      assertSame(outer, seen.get("REQUIRED"));
      assertNotNull(seen.get("REQUIRES_NEW"));
      assertNotSame(outer, seen.get("REQUIRES_NEW"));
      assertSame(outer, seen.get("MANDATORY"));
      assertSame(outer, seen.get("SUPPORTS"));
      assertNull(seen.get("NOT_SUPPORTED"));
      assertNull(seen.get("none"));
      assertSame(ctx, seen.get("context"));
   }

   @Test
   public void registeredImplementationBeanIsReturnedAndItsRollbackMarksTransaction() throws Exception
   {
      assertArrayEquals(new boolean[] {true, false, true}, probe.rollbackThroughImplementationBean(newContext()));
   }

   @Test
   public void unregisteredImplementationBeanIsAMissingDependency()
   {
      String message = probe.missingImplementationBean(newContext());
      // The message names the requested class, here String, for which no implementation bean is
      // registered.
      assertTrue(message, message.contains("has no dependency to implementation bean [java.lang.String]"));
   }
}
