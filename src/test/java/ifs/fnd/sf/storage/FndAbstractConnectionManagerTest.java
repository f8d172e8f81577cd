package ifs.fnd.sf.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ifs.fnd.base.SecurityException;
import ifs.fnd.sf.FndServerContext;

import org.junit.Test;

import standin.oracle.StandInContext;

public class FndAbstractConnectionManagerTest {

   @Test
   public void plsqlConnectionKnowsTheFndUser() throws Exception {
      StandInContext.open("alain");
      try (FndConnection c = FndServerContext.getCurrentServerContext().getConnectionManager().getPlsqlConnection()) {
         assertTrue(c.isPlsqlConnection());
         assertEquals("ALAIN", c.getFndUser());
      }
   }

   @Test(expected = SecurityException.class)
   public void unknownUserIsRefused() throws Exception {
      StandInContext.open("nobody");
      FndServerContext.getCurrentServerContext().getConnectionManager().getPlsqlConnection();
   }
}
