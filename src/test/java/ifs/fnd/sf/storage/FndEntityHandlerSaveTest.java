package ifs.fnd.sf.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ifs.fnd.base.ApplicationException;
import ifs.fnd.base.FndContext;
import ifs.fnd.entities.fnduser.FndUser;
import ifs.fnd.entities.fnduser.FndUserHandlerFactory;
import ifs.fnd.internal.FndRecordInternals;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndRecordState;

import java.sql.Connection;
import java.sql.PreparedStatement;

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
      return (FndUser) users.get(key);
   }

   private static FndUser remove(FndUser u) {
      u.setState(FndRecordState.REMOVED_RECORD);
      return u;
   }

   @Test
   public void getDefaultsThenSaveInsertsAUser() throws Exception {
      FndUser u = new FndUser();
      u.defaulting(true);
      users.getDefaults(u);
      assertTrue(u.active.getValue());
      u.identity.setValue("HILL");
      u.directoryId.setValue("hill");
      users.save(u);
      assertEquals("1", u.objVersion.getValue());

      FndUser stored = getUser("HILL");
      assertEquals("hill", stored.directoryId.getValue());
      assertTrue(stored.active.getValue());
      assertEquals(u.objId.getValue(), stored.objId.getValue());
      users.save(remove(stored));
   }

   @Test
   public void saveModifiesAndRemovesAUser() throws Exception {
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
            assertTrue(e.getMessage(), e.getMessage().contains("ORA-20115"));
         }
         assertEquals("first", getUser("VETTEL").description.getValue());
      }
      finally {
         sql("DELETE FROM fnd_user_tab WHERE identity = 'VETTEL'");
      }
   }

   @Test
   public void infoTextReachesUserFeedback() throws Exception {
      sql("INSERT INTO plsql_info_tab VALUES ('TEST_DOCUMENT_API', 'New__', 'Document registered.')");
      try {
         handler.save(new TestDocument("INFO"));
      }
      finally {
         sql("DELETE FROM plsql_info_tab");
         sql("DELETE FROM test_document_tab WHERE doc_no = 'INFO'");
      }
      for (Object r : FndRecordInternals.getRecords(FndContext.getCurrentContext().getSysContext()))
         if ("USER_INFO".equals(((FndAbstractRecord) r).getName()))
            assertEquals("Document registered.", ((FndAbstractRecord) r).getAttribute("msg").toString());
      System.out.println("XX " + FndRecordInternals.getRecords(FndContext.getCurrentContext().getSysContext()));
   }
}
