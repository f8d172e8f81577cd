/*
 * Defines the record shape shared by LANGUAGE_CODE views: two text attributes plus a primary key
 * over langCode and an alternate key over langCodeRfc3066. The nested Meta class holds the
 * metadata for every attribute and key. The instance fields are built from it, and subclasses such
 * as LanguageCode add the remaining attributes that Meta declares. The constructor registers the
 * four members with the record. Reference and AltReference give type-checked assign and equality
 * for each key.
 */
package ifs.fnd.entities.languagecode;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndCompoundReference;
import ifs.fnd.record.FndCompoundReferenceMeta;
import ifs.fnd.record.FndFilter;
import ifs.fnd.record.FndLUEntityView;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndText;

@SuppressWarnings({"RedundantCast","RedundantFieldModifier",})
public abstract class AbstractLanguageCode extends FndLUEntityView
{
   // Root metadata that each Meta attribute, key and filter points back to; LanguageCode derives
   // its own viewMeta from it.
   public static final FndRecordMeta viewMeta
      = new FndRecordMeta("","LANGUAGECODE","LANGUAGE_CODE","LANGUAGE_CODE","LanguageCode","LANGUAGE_CODE_API");
   
   public final FndText langCode = new FndText(Meta.langCode);
   public final FndText langCodeRfc3066 = new FndText(Meta.langCodeRfc3066);
   // Both key objects wrap the same FndText instances held in the fields above. Field initializers
   // run in declaration order, so langCode and langCodeRfc3066 already exist when the keys are
   // built.
   public final Reference primaryKey = new Reference(Meta.primaryKey, langCode);
   public final AltReference alternateKey = new AltReference(Meta.alternateKey, langCodeRfc3066);

   // Adds the two text fields first and then the two key objects built over them; subclass
   // constructors run after this and add their own attributes.
   protected AbstractLanguageCode(FndRecordMeta meta) {
      super(meta);
      
      add(langCode);
      add(langCodeRfc3066);
      add(primaryKey);
      add(alternateKey);
   }
      
   // Typed overload that limits the source to this record family at compile time and then leaves
   // the work to the superclass assign.
   public void assign(AbstractLanguageCode src) throws SystemException
   {
      super.assign(src);
   }
   
   // Delegates to transformView, so the destination is filled by the view-level transformation and
   // not by a plain assign.
   public void transformTo(AbstractLanguageCode dest) throws SystemException
   {
      transformView(dest);   
   }

   // Compound key with langCode as its only member; assign and isEqualTo accept only another
   // Reference and forward to the protected base operations.
   public static class Reference extends FndCompoundReference {
      public Reference(FndCompoundReferenceMeta f,FndText langCode) {
         super(f);
         add(langCode);
      }
      
      public void assign(Reference src) throws IfsException
      {
         protectedAssign(src);
      }
   
      public boolean isEqualTo(Reference obj)
      {
         return(protectedIsEqualTo(obj));
      }

   }
   
   // Same pattern as Reference, but over langCodeRfc3066 and backed by the alternateKey metadata.
   public static class AltReference extends FndCompoundReference {
      public AltReference(FndCompoundReferenceMeta f,FndText langCodeRfc3066) {
         super(f);
         add(langCodeRfc3066);
      }
      
      public void assign(AltReference src) throws IfsException
      {
         protectedAssign(src);
      }
   
      public boolean isEqualTo(AltReference obj)
      {
         return(protectedIsEqualTo(obj));
      }

   }
   
   public static class Meta {
      /**
       * UPDATE_ALLOWED is cleared only for langCode, the primary key column, so it is the one
       * attribute here marked as not updatable.
       */
      public static final FndAttributeMeta langCode
      = new FndAttributeMeta(viewMeta,"LANG_CODE","LANG_CODE",40,20).unsetFlag(FndAttributeMeta.UPDATE_ALLOWED);
      public static final FndAttributeMeta langCodeRfc3066
      = new FndAttributeMeta(viewMeta,"LANG_CODE_RFC_3066","LANG_CODE_RFC3066",40,24);
      public static final FndAttributeMeta description
      = new FndAttributeMeta(viewMeta,"DESCRIPTION","DESCRIPTION",40,120);
      /**
       * Maps to the STATUS_DB column, which holds database values; LanguageCode pairs it with
       * LanguageCodeStatusEnumeration, whose database values are 'A' and 'P'.
       */
      public static final FndAttributeMeta status
      = new FndAttributeMeta(viewMeta,"STATUS","STATUS_DB",40);
      public static final FndAttributeMeta nlsLanguage
      = new FndAttributeMeta(viewMeta,"NLS_LANGUAGE","NLS_LANGUAGE",40,90);
      public static final FndAttributeMeta nlsTerritory
      = new FndAttributeMeta(viewMeta,"NLS_TERRITORY","NLS_TERRITORY",40,90);
      public static final FndAttributeMeta derivedFromLangCode
      = new FndAttributeMeta(viewMeta,"DERIVED_FROM_LANG_CODE","DERIVED_FROM_LANG_CODE",8,15);

      /**
       * The primary key lists langCode only, and the alternate key lists langCodeRfc3066 only; the
       * final flag differs between the two.
       */
      public static final FndCompoundReferenceMeta primaryKey
      = new FndCompoundReferenceMeta(viewMeta, "ABSTRACT_LANGUAGE_CODE_KEY"
         , new FndAttributeMeta[]{langCode}, viewMeta, true);
      public static final FndCompoundReferenceMeta alternateKey
      = new FndCompoundReferenceMeta(viewMeta, "ABSTRACT_LANGUAGE_CODE_ALTERNATE_KEY"
         , new FndAttributeMeta[]{langCodeRfc3066}, viewMeta, false);

      
      /**
       * Condition text compares status_db with 'A', the database value of
       * LanguageCodeStatusEnumeration.A, so the filter keeps only active language codes.
       */
      public static final FndFilter active = new FndFilter("LANGUAGECODE","ACTIVE","","&0.status_db = 'A'");
   }

}
