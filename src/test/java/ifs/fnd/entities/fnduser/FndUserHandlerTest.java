/*
 * Runs queries through the user handler against the test database and compares the identities
 * returned. A helper attaches one condition to a fresh user record, orders by identity so results
 * are stable, and maps the returned array to identity strings. A second test uses descending order
 * with skip and limit.
 */
package ifs.fnd.entities.fnduser;

import static org.junit.Assert.assertEquals;

import ifs.fnd.record.FndConditionOperator;
import ifs.fnd.record.FndDescendingSortField;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.record.FndSimpleCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import standin.oracle.StandInContext;

public class FndUserHandlerTest {

   @Before
   public void setUp() throws Exception {
      StandInContext.open("alain");
   }

   /**
    * Collects identities in array order, which is the order the query returned.
    */
   private static List<String> identities(FndUserArray users) {
      List<String> ids = new ArrayList<>();
      for (int i = 0; i < users.size(); i++)
         ids.add(users.get(i).identity.getValue());
      return ids;
   }

   private static List<String> query(FndSimpleCondition cond) throws Exception {
      FndUser user = new FndUser();
      user.addCondition(cond);
      FndQueryRecord qry = new FndQueryRecord(user);
      // Ordering by identity makes the expected lists independent of the database row order.
      qry.setOrderBy(user.identity);
      return identities(FndUserHandlerFactory.getHandler().queryFndUser(qry));
   }

   @Test
   public void queryFndUserWithConditions() throws Exception {
      // This instance only creates the conditions; query attaches each one to its own new record.
      FndUser u = new FndUser();
      assertEquals(Arrays.asList("ALAIN"), query(u.directoryId.createEqualCondition("ALAIN")));
      assertEquals(Arrays.asList("IFSAPP"), query(u.description.createLikeCondition("Appl%")));
      // NONE matches no row and is simply absent, and results come back in identity order, not in
      // list order.
      assertEquals(Arrays.asList("ALAIN", "OLD"), query(u.identity.createInCondition(Arrays.asList("OLD", "ALAIN", "NONE"))));
      assertEquals(Arrays.asList("ALAIN"), query(u.identity.createEqualIgnoreCaseCondition("alain")));
      // Only OLD is inactive among the rows these tests see.
      assertEquals(Arrays.asList("OLD"), query(u.active.createEqualCondition(false)));
   }

   @Test
   public void queryFndUserSortsSkipsAndLimits() throws Exception {
      FndUser user = new FndUser();
      user.addCondition(user.identity.createIsNotNullCondition(), FndConditionOperator.AND);
      FndQueryRecord qry = new FndQueryRecord(user);
      qry.setOrderBy(new FndDescendingSortField(user.identity));
      // Sorted descending, the identities are OLD, IFSAPP, ALAIN; skipping one row and taking one
      // gives IFSAPP.
      qry.skipRows.setValue(1L);
      qry.maxRows.setValue(1L);
      FndUserArray result = FndUserHandlerFactory.getHandler().queryFndUser(qry);
      assertEquals(Arrays.asList("IFSAPP"), identities(result));
      // The description column is filled as well, not only the sorted attribute.
      assertEquals("Application owner", result.get(0).description.getValue());
   }
}
