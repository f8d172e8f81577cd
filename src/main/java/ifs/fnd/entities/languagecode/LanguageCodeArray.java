/*
 * Type-safe list of LanguageCode records. Each public method forwards to an internal operation of
 * FndAbstractArray, and the getters cast the result back to LanguageCode. The element type
 * therefore stays fixed as long as elements enter through these typed methods or through
 * newRecord. The overrides at the end let the base class create LanguageCode elements, including
 * while parsing serialized data, and create new arrays of this type for given metadata.
 */
package ifs.fnd.entities.languagecode;

import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndCompoundReference;
import ifs.fnd.record.FndDetailCondition;
import ifs.fnd.record.FndQueryReferenceCategory;
import ifs.fnd.record.serialization.FndTokenReader;

public class LanguageCodeArray extends AbstractLanguageCodeArray
{
   public LanguageCodeArray() {
      super();
   }
   
   public LanguageCodeArray(FndAttributeMeta aMeta) {
      super(aMeta);
   }
   
   public LanguageCodeArray(FndAttributeMeta aMeta, FndCompoundReference parentKeyInRec) {
      super(aMeta, parentKeyInRec);
   }

   
   /**
    * Returns whatever internalAdd reports for the append; the indexed overload below returns
    * nothing.
    */
   public boolean add(LanguageCode src) {
      return(internalAdd(src));
   }
   
   public void add(int aIndex, LanguageCode src) {
      internalAdd(aIndex, src);
   }
   
   public void add(LanguageCodeArray src)
   {
      internalAdd(src);
   }
   
   /**
    * Forwards to the base assign with true as its second argument, and takes only another
    * LanguageCodeArray as the source.
    */
   public void assign(LanguageCodeArray src) throws SystemException {
      super.assign(src,true);
   }
   
   public boolean contains(LanguageCode src)
   {
      return(internalContains(src));
   }

   /**
    * Casts the base result; the cast relies on every element being a LanguageCode, which the typed
    * add and set methods enforce.
    */
   public LanguageCode firstElement()
   {
      return((LanguageCode)internalFirstElement());
   }

   public LanguageCode get(int aIndex) {
      return((LanguageCode)internalGet(aIndex));
   }
   
   public int indexOf(LanguageCode src)
   {
      return(internalIndexOf(src));
   }

   public LanguageCode lastElement()
   {
      return((LanguageCode)internalLastElement());
   }
   
   public int lastIndexOf(LanguageCode src)
   {
      return(internalLastIndexOf(src));
   }

   public LanguageCode remove(int aIndex)
   {
      return((LanguageCode)internalRemove(aIndex));
   }
   
   public LanguageCode set(int aIndex, LanguageCode src)
   {
      return((LanguageCode)internalSet(aIndex, src));
   }
   
   /**
    * Builds a detail condition from the given record and query reference category through the base
    * createCondition.
    */
   public FndDetailCondition createDetailCondition(LanguageCode src
      , FndQueryReferenceCategory aQueryReferenceCategoryIfs) {

      return(createCondition(src, aQueryReferenceCategoryIfs));
   }
   
   @Override
   public FndAbstractRecord newRecord() {
      return(new LanguageCode());
   }
   
   /**
    * Creates an empty LanguageCode and lets it read its own attributes from the token stream. A
    * ParseException from parse propagates to the caller, and no record is returned.
    */
   @Override
   protected FndAbstractRecord newRecord(FndTokenReader aTokenReaderIfs)
               throws ParseException 
   {
      LanguageCode rec = new LanguageCode();
      rec.parse(aTokenReaderIfs);
      return(rec);
   }

   /**
    * Returns a new LanguageCodeArray bound to the given metadata, so attributes the base creates
    * keep this element type.
    */
   @Override
   protected FndAttribute newAttribute(FndAttributeMeta aMeta)
   {
      return(new LanguageCodeArray(aMeta));
   }
}
