/*
 * Abstract base for arrays of LANGUAGE_CODE records. Its three constructors pass straight to
 * FndAbstractArray: with no metadata, with attribute metadata, or with metadata plus a parent key.
 */
package ifs.fnd.entities.languagecode;

import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndCompoundReference;

public abstract class AbstractLanguageCodeArray extends FndAbstractArray
{
   protected AbstractLanguageCodeArray() {
      super();
   }
   
   protected AbstractLanguageCodeArray(FndAttributeMeta meta) {
      super(meta);
   }

   protected AbstractLanguageCodeArray(FndAttributeMeta meta, FndCompoundReference parentKeyInRec) {
      super(meta, parentKeyInRec);
   }
}
