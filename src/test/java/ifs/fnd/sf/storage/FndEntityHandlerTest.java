/*
 * Checks FndEntityHandler's read paths: get, exist, populate and bulkGet on FndUser; a cursor over
 * a LIKE condition; a TestOrder query that fills the joined customer and the line details; and an
 * FndAdvancedQueryHandler query over TestOrder.Summary. The rows read come from test_order.sql and
 * the users already in the database. Nothing is written, so no cleanup is needed.
 */
package ifs.fnd.sf.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ifs.fnd.base.DatabaseException;
import ifs.fnd.entities.fnduser.FndUser;
import ifs.fnd.entities.fnduser.FndUserArray;
import ifs.fnd.entities.fnduser.FndUserHandlerFactory;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndQueryRecord;

import java.sql.Timestamp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.oracle.OracleStandIn;
import standin.oracle.StandInContext;

public class FndEntityHandlerTest {

   private final FndEntityHandler users = FndUserHandlerFactory.getHandler();
   /**
    * An empty subclass used for TestOrder records; the query and get below fill its aggregate and
    * detail array.
    */
   private final FndEntityHandler orders = new FndEntityHandler() { };

   @BeforeClass
   public static void installTestViews() throws Exception {
      OracleStandIn.get().runScript("ifs/fnd/sf/storage/test_order.sql");
   }

   @Before
   public void setUp() throws Exception {
      StandInContext.open("alain");
   }

   private static FndUser user(String identity) throws Exception {
      FndUser u = new FndUser();
      u.identity.setValue(identity);
      return u;
   }

   @Test
   public void readByKey() throws Exception {
      FndUser alain = (FndUser) users.get(user("ALAIN"));
      assertEquals("Alain Prost", alain.description.getValue());
      assertTrue(alain.objId.hasValue());
      assertTrue(users.exist(user("OLD")));
      assertFalse(users.exist(user("NOBODY")));

      FndUser stale = (FndUser) users.get(user("ALAIN"));
      stale.description.setValue("stale");
      // populate reads the row again by key and replaces the local change with the stored
      // description.
      assertEquals("Alain Prost", ((FndUser) users.populate(stale)).description.getValue());

      FndUserArray keys = new FndUserArray();
      keys.add(user("OLD"));
      keys.add(user("IFSAPP"));
      FndAbstractArray found = users.bulkGet(keys);
      // Both keys exist, so bulkGet returns one record for each.
      assertEquals(2, found.size());
   }

   @Test
   public void getOfAMissingKeyFails() throws Exception {
      try {
         users.get(user("NOBODY"));
         fail();
      }
      catch (DatabaseException e) {
         assertEquals(DatabaseException.INSTANCE_NOT_FOUND, e.getErrorType());
      }
   }

   @Test
   public void cursorReturnsRecordsThenNull() throws Exception {
      FndUser cond = new FndUser();
      cond.addCondition(cond.identity.createLikeCondition("%A%"));
      FndQueryRecord qry = new FndQueryRecord(cond);
      qry.setOrderBy(cond.identity);
      // Ordered by identity; in this data %A% matches ALAIN and IFSAPP, and after the last record
      // nextRecord returns null.
      FndQueryCursor cursor = users.openCursor(qry);
      assertEquals("ALAIN", ((FndUser) users.nextRecord(cursor)).identity.getValue());
      assertEquals("IFSAPP", ((FndUser) users.nextRecord(cursor)).identity.getValue());
      assertNull(users.nextRecord(cursor));
   }

   @Test
   public void queryJoinsTheAggregateAndReadsTheDetails() throws Exception {
      TestOrder cond = new TestOrder();
      // The between condition covers one month, which holds two orders.
      cond.addCondition(cond.orderDate.createBetweenCondition(Timestamp.valueOf("2024-03-01 00:00:00"), Timestamp.valueOf("2024-03-31 23:59:59")));
      FndQueryRecord qry = new FndQueryRecord(cond);
      qry.setOrderBy(cond.orderNo);
      TestOrder.Array result = new TestOrder.Array(new TestOrder());
      orders.query(qry, result);

      assertEquals(2, result.size());
      TestOrder o1 = (TestOrder) result.get(0);
      // The customer aggregate is filled through CUSTOMER_REF, and each order's lines come in line
      // order.
      assertEquals("Ferrari", ((TestOrder.Customer) o1.customer.getRecord()).name.getValue());
      assertEquals(2, o1.lines.size());
      assertEquals("Brake", ((TestOrder.Line) o1.lines.get(1)).item.getValue());
      assertEquals("Engine", ((TestOrder.Line) ((TestOrder) result.get(1)).lines.get(0)).item.getValue());
   }

   @Test
   public void getKeepsAnOrderWithoutCustomerOrLines() throws Exception {
      TestOrder key = new TestOrder();
      key.orderNo.setValue("O3");
      // O3 has customer number C9 with no matching customer row and has no lines; get still
      // returns the order, with an aggregate and an array that do not exist.
      TestOrder o3 = (TestOrder) orders.get(key);
      assertEquals("C9", o3.customerNo.getValue());
      assertFalse(o3.customer.exist());
      assertFalse(o3.lines.exist());
   }

   @Test
   public void advancedQueryOverAQueryText() throws Exception {
      TestOrder.Summary cond = new TestOrder.Summary();
      cond.addCondition(cond.orderNo.createEqualCondition("O1"));
      // Summary's meta is a SELECT text, which the handler queries with the condition applied. The
      // result is cast to TestOrder.Array because that is what Summary.newArrayInstance returns.
      FndAbstractArray result = new FndAdvancedQueryHandler().query(new FndQueryRecord(cond));
      assertEquals(1, result.size());
      // lineCount is an FndInteger whose value comes back as a Long.
      assertEquals(Long.valueOf(2), ((TestOrder.Summary) ((TestOrder.Array) result).get(0)).lineCount.getValue());
   }
}
