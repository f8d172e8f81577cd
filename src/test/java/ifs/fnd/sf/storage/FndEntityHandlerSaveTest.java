/*
 * Exercises FndEntityHandler's write paths against the test database: inserting after getDefaults,
 * modifying and removing with objversion checks, info text, importing a master with details, and
 * bulk, batch and LOB saves. users is the FndUser handler from its factory, and handler is an
 * empty subclass used for TestOrder and TestDocument. The two SQL scripts run once for the class,
 * and each test opens a context first. Tests that insert rows delete them in finally blocks, so
 * later tests and other classes find the same starting data.
 */
package ifs.fnd.sf.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ifs.fnd.base.ApplicationException;
import ifs.fnd.base.FndContext;
import ifs.fnd.base.SystemException;
import ifs.fnd.entities.fnduser.FndUser;
import ifs.fnd.entities.fnduser.FndUserHandlerFactory;
import ifs.fnd.internal.FndRecordInternals;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndEntityState;
import ifs.fnd.record.FndRecordState;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.oracle.OracleStandIn;
import standin.oracle.StandInContext;

/**
 * Saving entities through their PL/SQL package (New__, Modify__, Remove__, Lock__) on the Oracle
 * stand-in.
 */
public class FndEntityHandlerSaveTest {

   private final FndEntityHandler users = FndUserHandlerFactory.getHandler();
   /**
    * An empty subclass; the tests use the same instance for both TestDocument and TestOrder, so
    * what it reads and writes follows from the record passed in.
    */
   private final FndEntityHandler handler = new FndEntityHandler() { };

   @BeforeClass
   public static void installTestViews() throws Exception {
      OracleStandIn.get().runScript("ifs/fnd/sf/storage/test_order.sql");
      OracleStandIn.get().runScript("ifs/fnd/sf/storage/test_document.sql");
   }

   @Before
   public void setUp() throws Exception {
      StandInContext.open("alain");
   }

   /**
    * Package-visible so FndIidCacheTest and FndLUWrapperHandlerFactoryTest can clean up with it.
    * Each param is bound by its 1-based position, and each call runs one update on its own
    * connection.
    */
   static void sql(String sql, Object... params) throws Exception {
      try (Connection c = OracleStandIn.get().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
         for (int i = 0; i < params.length; i++)
            ps.setObject(i + 1, params[i]);
         ps.executeUpdate();
      }
   }

   private FndUser getUser(String identity) throws Exception {
      FndUser key = new FndUser();
      key.identity.setValue(identity);
      // get throws when no row matches, as FndEntityHandlerTest shows, so this helper is only used
      // for rows known to exist.
      return (FndUser) users.get(key);
   }

   private TestDocument getDocument(String docNo) throws Exception {
      return (TestDocument) handler.get(new TestDocument(docNo));
   }

   private static FndUser remove(FndUser u) {
      // Marking the record REMOVED_RECORD makes the next save remove the row instead of modifying
      // it.
      u.setState(FndRecordState.REMOVED_RECORD);
      return u;
   }

   @Test
   public void getDefaultsThenSaveInsertsAUser() throws Exception {
      FndUser u = new FndUser();
      // Defaulting is switched on before getDefaults, and the active flag asserted below is one of
      // the values it fills.
      u.defaulting(true);
      users.getDefaults(u);
      assertTrue(u.active.getValue());
      u.identity.setValue("HILL");
      u.directoryId.setValue("hill");
      users.save(u);
      // A fresh insert returns objversion "1", and the objId from the insert is set on u, so it
      // matches the stored row's.
      assertEquals("1", u.objVersion.getValue());

      FndUser stored = getUser("HILL");
      assertEquals("hill", stored.directoryId.getValue());
      assertTrue(stored.active.getValue());
      assertEquals(u.objId.getValue(), stored.objId.getValue());
      users.save(remove(stored));
   }

   @Test
   public void saveModifiesAndRemovesAUser() throws Exception {
      // The row is inserted by SQL without an objversion; the first modify returns "2", so such a
      // row reads as version 1 and each save adds one.
      sql("INSERT INTO fnd_user_tab (identity, description, web_user) VALUES ('BUTTON', 'Jenson', 'BUTTON')");
      FndUser u = getUser("BUTTON");
      u.description.setValue("Jenson Button");
      users.save(u);
      assertEquals("2", u.objVersion.getValue());
      assertEquals("Jenson Button", getUser("BUTTON").description.getValue());

      users.save(remove(u));
      FndUser key = new FndUser();
      key.identity.setValue("BUTTON");
      assertFalse(users.exist(key));
   }

   @Test
   public void staleObjVersionIsRefused() throws Exception {
      sql("INSERT INTO fnd_user_tab (identity, description, web_user) VALUES ('VETTEL', 'Seb', 'VETTEL')");
      try {
         // Both copies read the same objversion; saving the first moves it on and leaves the
         // second copy stale.
         FndUser first = getUser("VETTEL");
         FndUser second = getUser("VETTEL");
         first.description.setValue("first");
         users.save(first);
         second.description.setValue("second");
         try {
            users.save(second);
            fail();
         }
         catch (ApplicationException e) {
            // The refusal arrives as an ApplicationException, and its message must contain this
            // database error code.
            assertTrue(e.getMessage(), e.getMessage().contains("ORA-20115"));
         }
         // The refused save leaves the first copy's value in the row.
         assertEquals("first", getUser("VETTEL").description.getValue());
      }
      finally {
         sql("DELETE FROM fnd_user_tab WHERE identity = 'VETTEL'");
      }
   }

   @Test
   public void infoTextReachesUserFeedback() throws Exception {
      // A plsql_info_tab row for the package and method makes New__ return this text, which the
      // handler then places in a USER_INFO record of the system context.
      sql("INSERT INTO plsql_info_tab VALUES ('TEST_DOCUMENT_API', 'New__', 'Document registered.')");
      try {
         handler.save(new TestDocument("INFO"));
      }
      finally {
         // Both cleanups run even if save throws, so the info row cannot affect later saves.
         sql("DELETE FROM plsql_info_tab");
         sql("DELETE FROM test_document_tab WHERE doc_no = 'INFO'");
      }
      String info = null;
      // Scans every record of the system context; info stays null if none is named USER_INFO, and
      // the last one found wins.
      for (Object r : FndRecordInternals.getRecords(FndContext.getCurrentContext().getSysContext()))
         if ("USER_INFO".equals(((FndAbstractRecord) r).getName()))
            info = ((FndAbstractRecord) r).getAttribute("msg").toString();
      assertEquals("Document registered.", info);
   }

   @Test
   public void importEntityInsertsTheOrderAndItsLines() throws Exception {
      TestOrder o = new TestOrder();
      o.orderNo.setValue("O9");
      o.orderDate.setValue(Timestamp.valueOf("2024-05-01 10:30:00"));
      for (int i = 1; i <= 2; i++) {
         TestOrder.Line line = new TestOrder.Line();
         line.lineNo.setValue(i);
         line.item.setValue("Part " + i);
         // The lines go straight into the order's array through internalAdd, and importEntity
         // inserts them with the order, as the two stored lines below show.
         FndAttributeInternals.internalAdd(o.lines, line);
      }
      try {
         handler.importEntity(o);
         TestOrder key = new TestOrder();
         key.orderNo.setValue("O9");
         TestOrder stored = (TestOrder) handler.get(key);
         // Compared as milliseconds so that only the instant matters, not the timestamp object's
         // type.
         assertEquals(Timestamp.valueOf("2024-05-01 10:30:00").getTime(), stored.orderDate.getValue().getTime());
         assertEquals(2, stored.lines.size());
         assertEquals("Part 2", ((TestOrder.Line) stored.lines.get(1)).item.getValue());
      }
      finally {
         // Lines are deleted before their order.
         sql("DELETE FROM test_order_line_tab WHERE order_no = 'O9'");
         sql("DELETE FROM test_order_tab WHERE order_no = 'O9'");
      }
   }

   @Test
   public void bulkSaveInsertsModifiesAndRemoves() throws Exception {
      // B2 and B3 exist in the table before the save; B1 exists only as a new record in the array.
      sql("INSERT INTO test_document_tab (doc_no, title) VALUES ('B2', 'two'), ('B3', 'three')");
      // One array mixes three record states: B2 changed, B3 marked removed and B1 new. bulkSave
      // must treat each by its state.
      TestOrder.Array docs = new TestOrder.Array(new TestDocument());
      TestDocument b2 = getDocument("B2");
      b2.title.setValue("TWO");
      TestDocument b3 = getDocument("B3");
      b3.setState(FndRecordState.REMOVED_RECORD);
      FndAttributeInternals.internalAdd(docs, b2);
      FndAttributeInternals.internalAdd(docs, b3);
      FndAttributeInternals.internalAdd(docs, new TestDocument("B1"));
      try {
         handler.bulkSave(docs);
         // B1 was saved without a title and reads back as Untitled.
         assertEquals("Untitled", getDocument("B1").title.getValue());
         assertEquals("TWO", getDocument("B2").title.getValue());
         assertFalse(handler.exist(new TestDocument("B3")));
      }
      finally {
         // LIKE 'B_' matches B followed by exactly one character, so it covers B1, B2 and B3.
         sql("DELETE FROM test_document_tab WHERE doc_no LIKE 'B_'");
      }
   }

   @Test
   public void updateSavesWithoutTargetStateAndBulkUpdateTakesNone() throws Exception {
      sql("INSERT INTO test_document_tab (doc_no, title) VALUES ('U1', 'one')");
      try {
         TestDocument u1 = getDocument("U1");
         u1.title.setValue("ONE");
         // With a null target state, update saves the changed title like a plain save.
         handler.update(u1, null);
         assertEquals("ONE", getDocument("U1").title.getValue());

         TestOrder.Array docs = new TestOrder.Array(new TestDocument());
         FndAttributeInternals.internalAdd(docs, u1);
         // An anonymous Enum whose getValue reports Active, giving bulkUpdate a non-null target
         // state.
         FndEntityState.Enum state = new FndEntityState.Enum(false) {
            @Override
            public String getValue() {
               return "Active";
            }
         };
         // bulkUpdate refuses both a null target and a real one for TestDocument, and each case
         // has its own message.
         for (FndEntityState.Enum target : new FndEntityState.Enum[] {null, state}) {
            try {
               handler.bulkUpdate(docs, target);
               fail();
            }
            catch (SystemException e) {
               assertTrue(e.getMessage(), e.getMessage().contains(target == null ? "Null target state" : "does not support changing"));
            }
         }
      }
      finally {
         sql("DELETE FROM test_document_tab WHERE doc_no = 'U1'");
      }
   }

   @Test
   public void longTextAndBinaryAreWrittenIntoTheirLocators() throws Exception {
      // A char array of 40000 zero chars, with each one replaced by 'x', makes a long text.
      String note = new String(new char[40000]).replace('\0', 'x');
      TestDocument d = new TestDocument("LOB");
      d.note.setValue(note);
      d.image.setValue(new byte[] {1, 2, 3});
      try {
         handler.save(d);
         TestDocument stored = getDocument("LOB");
         assertEquals(note, stored.note.getValue());
         assertArrayEquals(new byte[] {1, 2, 3}, stored.image.getValue());

         stored.note.setValue("short");
         stored.image.setNull();
         // The second save must replace the long note and clear the image column, not keep the
         // earlier bytes.
         handler.save(stored);
         stored = getDocument("LOB");
         assertEquals("short", stored.note.getValue());
         assertTrue(stored.image.isNull());
      }
      finally {
         sql("DELETE FROM test_document_tab WHERE doc_no = 'LOB'");
      }
   }

   @Test
   public void batchSaveWithALongTextSavesEveryMatchingRow() throws Exception {
      sql("INSERT INTO test_document_tab (doc_no, title) VALUES ('C1', 'one'), ('C2', 'two'), ('D1', 'other')");
      try {
         TestDocument value = new TestDocument();
         value.note.setValue("checked");
         TestDocument condition = new TestDocument();
         // The LIKE condition selects C1 and C2 only, so D1's note must stay null.
         condition.addCondition(condition.docNo.createLikeCondition("C%"));
         // The value record sets only note, the CLOB attribute, and batchSave writes it into every
         // row that matches the condition.
         handler.batchSave(value, condition, null);
         assertEquals("checked", getDocument("C1").note.getValue());
         assertEquals("checked", getDocument("C2").note.getValue());
         assertTrue(getDocument("D1").note.isNull());
      }
      finally {
         sql("DELETE FROM test_document_tab WHERE doc_no IN ('C1', 'C2', 'D1')");
      }
   }
}
