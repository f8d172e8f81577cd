/*
 * Checks FndServerContext on contexts opened for test users: mapping a language code to a locale,
 * keeping the language in the serialized context record, translating a text path, and the
 * privilege needed to impersonate another application user.
 */
package ifs.fnd.sf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.SecurityException;
import ifs.fnd.entities.fnduser.FndUserCache;
import ifs.fnd.record.serialization.FndBufferUtil;
import ifs.fnd.remote.FndRemoteContext;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.Test;

import standin.oracle.StandInContext;

public class FndServerContextTest {

   /**
    * Text path looked up by getTranslatedText, with the given default returned when no translation
    * exists.
    */
   private static final String PATH = "ifs.fnd.sf.storage.Texts.GREETING";

   @Test
   public void languageIsMappedThroughLanguageCode() throws Exception {
      FndServerContext ctx = StandInContext.open("alain");
      ctx.setLanguageAndLocale("sv");
      assertEquals(new Locale("sv", "SE"), ctx.getLocale());
      // A code with no entry falls back to Locale.US.
      ctx.setLanguageAndLocale("fi"); // not in LANGUAGE_CODE
      assertEquals(Locale.US, ctx.getLocale());
   }

   @Test
   public void firstContextKeepsItsLanguageInItsRecord() throws Exception {
      Field table = FndServerContext.class.getDeclaredField("languageTable");
      table.setAccessible(true);
      // Clearing the static languageTable through reflection makes the next context load it again.
      table.set(null, null); // not loaded yet, as in the first context of the JVM
      FndServerContext ctx = StandInContext.open("alain");
      ctx.setLanguageAndLocale("sv");
      FndContext header = new FndRemoteContext();
      // Formats the context as a record and parses it into a remote context, as a client would
      // receive it.
      FndBufferUtil.parseRecord(FndBufferUtil.formatRecord(ctx), header);
      assertEquals("sv", header.getLanguage());
   }

   @Test
   public void translatedTextComesFromLanguageLookup() throws Exception {
      FndServerContext ctx = StandInContext.open("alain");
      ctx.setLanguageAndLocale("sv");
      assertEquals("Hej", ctx.getTranslatedText(PATH, "Hello"));
      ctx.setLanguageAndLocale("de");
      // With no German text for the path, the default passed in comes back.
      assertEquals("Hello", ctx.getTranslatedText(PATH, "Hello"));
   }

   @Test
   public void impersonationNeedsTheImpersonateUserPrivilege() throws Exception {
      // Cleared so privileges are read afresh for the users below.
      FndUserCache.clearCache();
      FndServerContext ctx = StandInContext.open("alain");
      try {
         ctx.impersonateApplicationUser("ifsapp");
         fail();
      }
      catch (SecurityException e) {
         // A refused impersonation leaves the application user unchanged.
         assertEquals("alain", ctx.getApplicationUser());
      }
      // This user holds the privilege, so impersonation succeeds.
      ctx = StandInContext.open("ifsapp");
      ctx.impersonateApplicationUser("alain");
      assertEquals("alain", ctx.getApplicationUser());
   }
}
