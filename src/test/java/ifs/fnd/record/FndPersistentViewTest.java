/*
 * Checks that registering an aspect name in the system context adds the matching aggregate and its
 * reference attribute to a persistent view of the configured package, but not to the test person
 * view.
 */
package ifs.fnd.record;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ifs.fnd.base.FndContext;
import ifs.fnd.record.TestViews.Person;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class FndPersistentViewTest
{
   @Rule
   public final TestRule context = TestViews.remoteContext();

   @Test
   public void viewOfAConfiguredPackageGetsTheAspectAggregate()
   {
      // The aspect is registered before any view below is constructed.
      FndContext.getCurrentContext().getSysContext().add("GENERIC_ASPECTS", "TestNote");

      FndPersistentView order = new FndPersistentView(new FndRecordMeta("ASPECTTEST", "ORDER", "ORDER_TAB"));
      assertTrue(order.getAttribute("__NOTE") instanceof TestNoteAggregate);
      assertNotNull(order.getAttribute("__NOTE_REFERENCE"));
      // The person view belongs to another package and gets no __NOTE attribute.
      assertNull(new Person().getAttribute("__NOTE"));
   }
}
