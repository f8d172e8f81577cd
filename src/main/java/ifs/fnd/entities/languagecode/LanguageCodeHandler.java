/*
 * Runs queries against LANGUAGE_CODE into a new LanguageCodeArray. The inherited storage query is
 * bracketed by beforeCall and afterCall, and the finally block makes afterCall run even when the
 * query throws.
 */
package ifs.fnd.entities.languagecode;

import ifs.fnd.base.IfsException;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.sf.storage.FndEntityHandler;

public class LanguageCodeHandler extends FndEntityHandler
{
   LanguageCodeHandler() {
   }
   
   public LanguageCodeArray query(FndQueryRecord criteria) throws IfsException
   {
      beforeCall("queryLanguageCode");
      try {
         LanguageCodeArray result = new LanguageCodeArray();
         query(criteria, result);
         return(result);
      }
      finally {
         afterCall();
      }
   }

}
