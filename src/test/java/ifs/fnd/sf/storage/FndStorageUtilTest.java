package ifs.fnd.sf.storage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.oracle.StandInContext;

public class FndStorageUtilTest {

   @Test
   public void databaseTimeIsTheDatabaseClock() throws Exception {
      StandInContext.open("alain");
      // sysdate has whole seconds
      assertEquals(System.currentTimeMillis(), FndStorageUtil.getDatabaseTime().getTime(), 2000);
   }
}
