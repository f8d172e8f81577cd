/*
 * Tests FndEncryption's command line and its decrypt method. main must print one token per
 * argument, and each token must decrypt back to its argument, including text with a non-ASCII
 * character. Plain text, and a token with one character changed, must both fail with
 * EncryptionException.
 */
package ifs.fnd.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class FndEncryptionTest {

   @Test
   public void mainPrintsOneTokenPerArgumentThatDecryptsBack() throws Exception {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      PrintStream out = System.out;
      // Output is captured as UTF-8 so that the token of the non-ASCII argument can be compared;
      // System.out is restored in finally.
      System.setOut(new PrintStream(buf, true, "UTF-8"));
      try {
         FndEncryption.main(new String[] {"secret", "pässword 2"});
      } finally {
         System.setOut(out);
      }
      // The split accepts both \n and \r\n line ends, so two arguments give two lines on any
      // platform.
      String[] lines = new String(buf.toByteArray(), StandardCharsets.UTF_8).split("\\r?\\n");
      assertEquals(2, lines.length);
      assertNotEquals("secret", lines[0]);
      assertEquals("secret", FndEncryption.decrypt(lines[0]));
      assertEquals("pässword 2", FndEncryption.decrypt(lines[1]));
   }

   @Test(expected = EncryptionException.class)
   public void decryptOfPlainTextFails() throws Exception {
      FndEncryption.decrypt("secret");
   }

   @Test
   public void decryptOfChangedTokenFails() throws Exception {
      String token = FndEncryption.encrypt("secret");
      // Changing one character of the cipher text breaks its authentication tag.
      int i = token.length() - 5;
      // B is chosen if the character is already A, so the token always changes at position length
      // minus 5.
      String changed = token.substring(0, i) + (token.charAt(i) == 'A' ? 'B' : 'A') + token.substring(i + 1);
      try {
         FndEncryption.decrypt(changed);
         throw new AssertionError("decrypted a changed token");
      } catch (EncryptionException e) {
         // The message must start with Decryption failed, not merely be any EncryptionException.
         assertTrue(e.getMessage(), e.getMessage().startsWith("Decryption failed"));
      }
   }
}
