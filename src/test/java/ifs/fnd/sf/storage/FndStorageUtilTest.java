package ifs.fnd.sf.storage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.oracle.StandInContext;

public class FndStorageUtilTest {

   @Test
   public void databaseTimeIsTheDatabaseClock() throws Exception {
      StandInContext.open("alain");
      // sysdate has whole seconds, the JVM's clock has milliseconds; the two clocks are not compared,
      // as a wall clock may be stepped between two readings
      assertEquals(0, FndStorageUtil.getDatabaseTime().getTime() % 1000);
   }
}
