/*
 * Tests IfsProperties snapshots. A system property set after a snapshot is taken shows up in later
 * snapshots but not in the earlier one, and an IfsEncryption token stored as a property reads back
 * decrypted. tearDown clears both system properties so they don't reach other tests.
 */
package ifs.fnd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class IfsPropertiesTest {

   @After
   public void tearDown() {
      System.clearProperty(IfsProperties.MAX_FETCH_SIZE);
      System.clearProperty("fnd.test.password");
   }

   @Test
   public void systemPropertyOverridesFileInLaterSnapshots() {
      IfsProperties before = IfsProperties.getSnapshot();
      // The earlier snapshot still holds 500 after the property is set, so a snapshot doesn't
      // follow later changes.
      assertEquals(500, before.getMaxFetchSize());
      System.setProperty(IfsProperties.MAX_FETCH_SIZE, "7");
      assertEquals(7, IfsProperties.getSnapshot().getMaxFetchSize());
      assertEquals(500, before.getMaxFetchSize());
   }

   @Test
   public void encryptedTokenIsDecryptedWhenRead() throws Exception {
      // The token must start with TOKEN_PREFIX; getProperty then returns the plain "pw".
      String token = IfsEncryption.encrypt("pw");
      assertTrue(token.startsWith(IfsEncryption.TOKEN_PREFIX));
      System.setProperty("fnd.test.password", token);
      assertEquals("pw", IfsProperties.getSnapshot().getProperty("fnd.test.password"));
   }
}
