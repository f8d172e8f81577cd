/*
 * Checks the two lookups of FndTermDefinitionStorage: a TermSet of term and usage pairs, and a
 * PathTermSet of paths. Terms are first added to the set, one getTermDefinitions call fills them,
 * and getTermDefinition then reads each; an entry with no definition returns null.
 */
package ifs.fnd.sf.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import standin.oracle.StandInContext;

public class FndTermDefinitionStorageTest {

   @Before
   public void setUp() throws Exception {
      StandInContext.open("alain");
   }

   @Test
   public void termDefinitionsByUsageAndByDefaultUsage() throws Exception {
      FndTermDefinitionStorage.TermSet terms = new FndTermDefinitionStorage.TermSet();
      terms.addTerm("IDENTITY", "PERSON");
      // A null usage looks up the term's default usage, which has a different definition from
      // PERSON.
      terms.addTerm("IDENTITY", null);
      terms.addTerm("ACTIVE", "NONE");
      FndTermDefinitionStorage.getTermDefinitions(terms);
      assertEquals("The id of a person.", terms.getTermDefinition("IDENTITY", "PERSON"));
      assertEquals("The name of a user.", terms.getTermDefinition("IDENTITY", null));
      // A term with no definition for the given usage gives null, not an error.
      assertNull(terms.getTermDefinition("ACTIVE", "NONE"));
   }

   @Test
   public void termDefinitionsForPaths() throws Exception {
      FndTermDefinitionStorage.PathTermSet paths = new FndTermDefinitionStorage.PathTermSet();
      paths.addTerm("FndUser");
      // An unknown path gives null after the lookup instead of failing it.
      paths.addTerm("Unknown");
      FndTermDefinitionStorage.getTermDefinitions(paths);
      assertEquals("A user of the application.", paths.getTermDefinition("FndUser"));
      assertNull(paths.getTermDefinition("Unknown"));
   }
}
