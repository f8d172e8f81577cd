/*
 * Queries the language codes for one code through the handler and checks that exactly one row
 * comes back, with its RFC 3066 tag, its description and its status mapped to the enumeration.
 */
package ifs.fnd.entities.languagecode;

import static org.junit.Assert.assertEquals;

import ifs.fnd.record.FndQueryRecord;

import org.junit.Test;

import standin.oracle.StandInContext;

public class LanguageCodeHandlerTest {

   @Test
   public void queryReadsLanguageCodes() throws Exception {
      // Opening a context for the test user comes first; the handler query runs inside it.
      StandInContext.open("alain");
      LanguageCode cond = new LanguageCode();
      cond.addCondition(cond.langCode.createEqualCondition("sv"));
      LanguageCodeArray result = LanguageCodeHandlerFactory.getHandler().query(new FndQueryRecord(cond));
      assertEquals(1, result.size());
      assertEquals("sv-SE", result.get(0).langCodeRfc3066.getValue());
      assertEquals("Swedish", result.get(0).description.getValue());
      assertEquals(LanguageCodeStatusEnumeration.A, result.get(0).status.getValue());
   }
}
