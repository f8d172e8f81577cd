/*
 * Concrete LANGUAGE_CODE record that adds description, status, NLS and derived-from attributes to
 * the key fields of AbstractLanguageCode. newInstance and newArrayInstance let generic framework
 * code create a matching empty record or array without knowing this type.
 */
package ifs.fnd.entities.languagecode;

import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndText;

@SuppressWarnings({"RedundantCast","RedundantFieldModifier",})
public class LanguageCode extends AbstractLanguageCode
{
   // Metadata derived from the abstract view's viewMeta; the public constructor passes it up the
   // chain.
   public static final FndRecordMeta viewMeta
      = new FndRecordMeta(AbstractLanguageCode.viewMeta,"LANGUAGECODE","LANGUAGE_CODE");
   
   public final FndText description = new FndText(Meta.description);
   public final LanguageCodeStatusEnumeration status = new LanguageCodeStatusEnumeration(Meta.status);
   public final FndText nlsLanguage = new FndText(Meta.nlsLanguage);
   public final FndText nlsTerritory = new FndText(Meta.nlsTerritory);
   public final FndText derivedFromLangCode = new FndText(Meta.derivedFromLangCode);


   public LanguageCode() {
      this(viewMeta);
   }
   
   // Takes metadata so subclasses can supply their own. The superclass constructor has already
   // added the key fields, so these five attributes follow them.
   protected LanguageCode(FndRecordMeta meta) {
      super(meta);
      
      add(description);
      add(status);
      add(nlsLanguage);
      add(nlsTerritory);
      add(derivedFromLangCode);
   }
   
   @Override
   public FndAbstractRecord newInstance() {
      return(new LanguageCode());
   }

   @Override
   public FndAbstractArray newArrayInstance()
   {
      return(new LanguageCodeArray());
   }
   
   // Adds nothing, so LanguageCode.Meta exposes exactly the inherited attribute, key and filter
   // metadata.
   public static class Meta extends AbstractLanguageCode.Meta {
   }

}
