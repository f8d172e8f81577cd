/*
 * Checks that FndStorageInstallationCache.isTableInstalled returns true for a record meta whose
 * view exists and false for one whose view does not, using a PL/SQL connection from the current
 * server context.
 */
package ifs.fnd.sf.storage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.sf.FndServerContext;

import org.junit.Test;

import standin.oracle.StandInContext;

public class FndStorageInstallationCacheTest {

   @Test
   public void installedOnlyIfTheViewExists() throws Exception {
      StandInContext.open("alain");
      // try-with-resources closes the connection after both checks.
      try (FndConnection c = FndServerContext.getCurrentServerContext().getConnectionManager().getPlsqlConnection()) {
         assertTrue(FndStorageInstallationCache.isTableInstalled(new FndRecordMeta("TEST", "CONTEXT", "LANGUAGE_CONTEXT"), c));
         // The two metas differ only by their names: LANGUAGE_CONTEXT exists in the database and
         // MISSING_VIEW does not.
         assertFalse(FndStorageInstallationCache.isTableInstalled(new FndRecordMeta("TEST", "MISSING", "MISSING_VIEW"), c));
      }
   }
}
