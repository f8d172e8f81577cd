/*
 * Checks activity security in FndAbstractHandler: beforeCall refuses an activity not granted to
 * the user's roles, the permission set filter of a granted activity limits queries made between
 * beforeCall and afterCall, an unknown filter fails on each lookup, and the application owner
 * bypasses both. The user and filter caches are cleared before each test, so grants and filters
 * are read anew.
 */
package ifs.fnd.sf.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SecurityException;
import ifs.fnd.base.SystemException;
import ifs.fnd.entities.fnduser.FndUser;
import ifs.fnd.entities.fnduser.FndUserArray;
import ifs.fnd.entities.fnduser.FndUserCache;
import ifs.fnd.entities.fnduser.FndUserHandlerFactory;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.sf.FndServerContext;

import org.junit.Before;
import org.junit.Test;

import standin.oracle.StandInContext;

public class FndAbstractHandlerTest {

   /** An activity handler whose one operation lists all users. */
   private static final class Activity extends FndAbstractHandler {
      /**
       * The activity name is what beforeCall checks the grant for.
       */
      Activity(String name) {
         setActivityName(name);
      }

      FndUserArray listUsers() throws IfsException {
         // Paired with afterCall in finally, because the test checks that the filter is gone once
         // the call has ended.
         beforeCall("listUsers");
         try {
            return allUsers();
         }
         finally {
            afterCall();
         }
      }
   }

   private static FndUserArray allUsers() throws IfsException {
      return FndUserHandlerFactory.getHandler().queryFndUser(new FndQueryRecord(new FndUser()));
   }

   @Before
   public void setUp() {
      FndUserCache.clearCache();
      FndFilterCache.clearCache();
   }

   @Test
   public void activityNotGrantedToTheUsersRolesIsRefused() throws Exception {
      StandInContext.open("alain");
      try {
         new Activity("UserAdmin").listUsers();
         fail();
      }
      catch (SecurityException e) {
         assertTrue(e.getMessage(), e.getMessage().contains("UserAdmin"));
      }
      FndAbstractHandler.checkActivityGranted("alain", "UserList");
      try {
         FndAbstractHandler.checkActivityGranted("alain", "UserAdmin");
         fail();
      }
      catch (SecurityException expected) {
      }
   }

   @Test
   public void permissionSetFilterOfTheGrantLimitsTheActivitysQuery() throws Exception {
      StandInContext.open("alain");
      FndUserArray users = new Activity("UserList").listUsers();
      // The filter on the UserList grant leaves only the two active users out of three.
      assertEquals(2, users.size());
      for (int i = 0; i < users.size(); i++)
         assertTrue(users.get(i).active.getValue());
      assertEquals(3, allUsers().size()); // afterCall dropped the filter
   }

   @Test
   public void unknownPermissionSetFilterFailsOnEveryLookup() throws Exception {
      StandInContext.open("alain");
      try (FndConnection c = FndServerContext.getCurrentServerContext().getConnectionManager().getPlsqlConnection()) {
         // Looked up twice, so a failed lookup must fail again rather than be remembered as a
         // success.
         for (int i = 0; i < 2; i++) {
            try {
               FndFilterCache.getFilterEntry(c, "NO_SUCH_FILTER", FndFilterCache.PERMISSION_SET_FILTER);
               fail();
            }
            catch (SystemException expected) {
            }
         }
      }
   }

   @Test
   public void applicationOwnerSkipsTheCheckAndTheFilters() throws Exception {
      StandInContext.open("ifsapp");
      // The owner's context sees all three users, even through an activity.
      assertEquals(3, new Activity("UserList").listUsers().size());
   }
}
