package ifs.fnd.record;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ifs.fnd.base.FndContext;
import ifs.fnd.record.TestViews.Person;
import ifs.fnd.remote.FndRemoteContext;

import org.junit.After;
import org.junit.Test;

public class FndPersistentViewTest
{
   @After
   public void tearDown()
   {
      FndContext.clearCurrentContext();
   }

   @Test
   public void viewOfAConfiguredPackageGetsTheAspectAggregate()
   {
      FndContext ctx = new FndRemoteContext();
      ctx.getSysContext().add("GENERIC_ASPECTS", "TestNote");
      FndContext.setCurrentContext(ctx);

      FndPersistentView order = new FndPersistentView(new FndRecordMeta("ASPECTTEST", "ORDER", "ORDER_TAB"));
      assertTrue(order.getAttribute("__NOTE") instanceof TestNoteAggregate);
      assertNotNull(order.getAttribute("__NOTE_REFERENCE"));
      assertNull(new Person().getAttribute("__NOTE"));
   }
}
