/*
 * Checks that the application owner's directory id resolves to the owner's name once a user
 * context is open.
 */
package ifs.fnd.sf.j2ee;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.oracle.StandInContext;

public class FndJ2eeFrameworkTest {

   @Test
   public void appOwnerDirectoryIdIsReadFromFndUser() throws Exception {
      StandInContext.open("alain");
      assertEquals("IFSAPP", FndJ2eeFramework.getAppOwnerDirectoryId());
   }
}
