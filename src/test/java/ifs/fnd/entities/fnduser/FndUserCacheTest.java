/*
 * Checks that user records are read from the database on first use and then served from a cache
 * that ignores the case of the key, until clearCache empties it. The database row is changed
 * behind the cache to tell the two sources apart, and an inactive user must not be found.
 */
package ifs.fnd.entities.fnduser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ifs.fnd.base.SystemException;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.Before;
import org.junit.Test;

import standin.oracle.OracleStandIn;
import standin.oracle.StandInContext;

public class FndUserCacheTest {

   @Before
   public void setUp() throws Exception {
      StandInContext.open("alain");
      // Clearing before each test keeps entries cached by an earlier test from answering the first
      // lookup.
      FndUserCache.clearCache();
   }

   private static void setDescription(String text) throws Exception {
      try (Connection c = OracleStandIn.get().getConnection();
           PreparedStatement ps = c.prepareStatement("UPDATE fnd_user_tab SET description = ? WHERE identity = 'ALAIN'")) {
         ps.setString(1, text);
         ps.executeUpdate();
      }
   }

   @Test
   public void readsFndUserOnceThenFromTheCache() throws Exception {
      assertEquals("Alain Prost", FndUserCache.getFndUser("alain").description.getValue());
      setDescription("Changed");
      try {
         // Still the old description although the row has changed, and the upper-case key hits the
         // same entry.
         assertEquals("Alain Prost", FndUserCache.getFndUser("ALAIN").description.getValue());
         // Lookup of the identity by a mixed-case name is answered as well.
         assertEquals("ALAIN", FndUserCache.getFndUserIdentity("Alain"));
         FndUserData data = FndUserCache.getFndUserData("alain");
         assertEquals("ALAIN", data.getOracleUser());
         assertEquals("ALAIN", data.getDirectoryId());

         FndUserCache.clearCache();
         // After clearing, the find variant returns null for an existing user, while the get call
         // below reloads the row and sees the new description.
         assertNull(FndUserCache.findFndUserIdentity("alain"));
         assertEquals("Changed", FndUserCache.getFndUser("alain").description.getValue());
      }
      finally {
         // Restores the row so other tests and later runs see the original description.
         setDescription("Alain Prost");
      }
   }

   @Test(expected = SystemException.class)
   public void inactiveUserIsNotFound() throws Exception {
      FndUserCache.getFndUserIdentity("old");
   }
}
