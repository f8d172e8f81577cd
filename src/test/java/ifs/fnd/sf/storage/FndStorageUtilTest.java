package ifs.fnd.sf.storage;

import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import standin.oracle.StandInContext;

public class FndStorageUtilTest {

   @Test
   public void databaseTimeIsNow() throws Exception {
      StandInContext.open("alain");
      long t = FndStorageUtil.getDatabaseTime().getTime();
      // sysdate has whole seconds; read against UTC, like Oracle DATE values
      long now = new Date().getTime();
      long offset = java.util.TimeZone.getDefault().getOffset(now);
      assertTrue(Math.abs(t - offset - now) < 5000 || Math.abs(t - now) < 5000);
   }
}
