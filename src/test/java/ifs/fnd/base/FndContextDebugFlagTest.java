package ifs.fnd.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ifs.fnd.remote.FndRemoteContext;

import org.junit.After;
import org.junit.Test;

public class FndContextDebugFlagTest
{
   @After
   public void tearDown()
   {
      FndContext.clearCurrentContext();
   }

   @Test
   public void flagsTurnOnAndOffOnAFreshContext()
   {
      new FndRemoteContext().setDebugAll(false);
      new FndRemoteContext().setDebugDbAccess(false);
      FndContext ctx = new FndRemoteContext();
      ctx.setDebugAll(true);
      assertTrue(ctx.isdebugOn());
      ctx.setDebugAll(false);
      assertFalse(ctx.isdebugOn());
   }
}
