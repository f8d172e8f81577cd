/*
 * Checks that, once its IID package is set, the LanguageCode status attribute comes back from
 * getDefaults as its enumeration value, and that save and get keep that value. tearDown sets the
 * package back to null and deletes the fi row, so the static meta setting and the new row do not
 * reach other tests.
 */
package ifs.fnd.sf.storage;

import static org.junit.Assert.assertEquals;

import ifs.fnd.entities.languagecode.LanguageCode;
import ifs.fnd.entities.languagecode.LanguageCodeHandlerFactory;
import ifs.fnd.entities.languagecode.LanguageCodeStatusEnumeration;

import org.junit.After;
import org.junit.Test;

import standin.oracle.StandInContext;

/**
 * An enumeration attribute that the PL/SQL package returns by its client value, translated to its
 * database value through FndIidCache.
 */
public class FndIidCacheTest {

   @After
   public void tearDown() throws Exception {
      LanguageCode.Meta.status.setIidPlsqlPackage(null);
      // Uses the shared sql helper from FndEntityHandlerSaveTest.
      FndEntityHandlerSaveTest.sql("DELETE FROM language_code_tab WHERE lang_code = 'fi'");
   }

   @Test
   public void clientValueFromThePackageIsStoredByItsDatabaseValue() throws Exception {
      StandInContext.open("alain");
      // Set on the static meta shared by every LanguageCode; tearDown's null undoes it.
      LanguageCode.Meta.status.setIidPlsqlPackage("LANGUAGE_CODE_STATUS_API");
      FndEntityHandler languages = LanguageCodeHandlerFactory.getHandler();
      LanguageCode fi = new LanguageCode();
      fi.defaulting(true);
      languages.getDefaults(fi);
      // The default comes back as STATUS 'Active' only.
      assertEquals(LanguageCodeStatusEnumeration.A, fi.status.getValue());

      fi.langCode.setValue("fi");
      fi.status.setValue(LanguageCodeStatusEnumeration.P);
      languages.save(fi);
      // After save the record still holds P, and reading it again by key also gives P.
      assertEquals(LanguageCodeStatusEnumeration.P, fi.status.getValue());
      LanguageCode key = new LanguageCode();
      key.langCode.setValue("fi");
      assertEquals(LanguageCodeStatusEnumeration.P, ((LanguageCode) languages.get(key)).status.getValue());
   }
}
