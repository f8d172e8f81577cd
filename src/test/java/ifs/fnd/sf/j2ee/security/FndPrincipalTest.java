package ifs.fnd.sf.j2ee.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class FndPrincipalTest {

   @Test
   public void principalsWithOneDirectoryIdAreOne() {
      Set<Principal> set = new HashSet<>();
      set.add(new FndPrincipal("alain"));
      assertFalse(set.add(new FndPrincipal("alain")));
      set.add(new FndPrincipal("ALAIN"));
      assertEquals(2, set.size());
   }
}
