/*
 * Checks the default handlers from FndLUWrapperHandlerFactory for TestDocument. One document is
 * saved through the factory's handler, and a second is prepared with defaults and saved through a
 * save interface. Both are then read back through a query interface ordered by doc number.
 * tearDown deletes every W document afterwards.
 */
package ifs.fnd.sf.storage;

import static org.junit.Assert.assertEquals;

import ifs.fnd.record.FndQueryRecord;

import org.junit.After;
import org.junit.Test;

import standin.oracle.OracleStandIn;
import standin.oracle.StandInContext;

/**
 * The default handlers of LU wrapper views save and query through the entity's package and view.
 */
public class FndLUWrapperHandlerFactoryTest {

   @After
   public void tearDown() throws Exception {
      // W% covers both W1 and W2 created by the test.
      FndEntityHandlerSaveTest.sql("DELETE FROM test_document_tab WHERE doc_no LIKE 'W%'");
   }

   @Test
   public void wrapperHandlersSaveAndQuery() throws Exception {
      // The script is run inside the test, before the context is opened.
      OracleStandIn.get().runScript("ifs/fnd/sf/storage/test_document.sql");
      StandInContext.open("alain");
      IFndLUWrapperHandler handler = FndLUWrapperHandlerFactory.getHandler();
      TestDocument w1 = new TestDocument("W1");
      w1.title.setValue("first");
      handler.save(w1);

      TestDocument w2 = new TestDocument("W2");
      w2.defaulting(true);
      // With defaulting on, prepare fills W2's defaults, so W2 reads back with the Untitled title.
      handler.prepare(w2);
      FndLUWrapperHandlerFactory.createSaveInterface(w2).save(w2);

      TestDocument cond = new TestDocument();
      cond.addCondition(cond.docNo.createLikeCondition("W%"));
      FndQueryRecord qry = new FndQueryRecord(cond);
      qry.setOrderBy(cond.docNo);
      // The query interface is built from the condition record. The result is cast to
      // TestOrder.Array because TestDocument.newArrayInstance returns one.
      TestOrder.Array found = (TestOrder.Array) FndLUWrapperHandlerFactory.createQueryInterface(cond).query(qry);
      // Ordered by docNo, so W1 comes first and W2 second.
      assertEquals(2, found.size());
      assertEquals("first", ((TestDocument) found.get(0)).title.getValue());
      assertEquals("Untitled", ((TestDocument) found.get(1)).title.getValue());
   }
}
