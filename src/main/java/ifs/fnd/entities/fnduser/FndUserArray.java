/*
 * Typed list of FndUser records. Each public accessor forwards to the matching internal method of
 * the abstract array and casts the result back to FndUser. When records are read from a token
 * stream, newRecord(FndTokenReader) creates each FndUser and lets it parse itself. Nested array
 * attributes are created as FndUserArray through newAttribute.
 */
package ifs.fnd.entities.fnduser;

import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndCompoundReference;
import ifs.fnd.record.FndDetailCondition;
import ifs.fnd.record.FndQueryReferenceCategory;
import ifs.fnd.record.serialization.FndTokenReader;

public class FndUserArray extends FndAbstractArray {

   public FndUserArray() {
      super();
   }

   public FndUserArray(FndAttributeMeta meta) {
      super(meta);
   }

   public FndUserArray(FndAttributeMeta meta, FndCompoundReference parentKeyInParent) {
      super(meta, parentKeyInParent);
   }

   public boolean add(FndUser fndUser) {
      return internalAdd(fndUser);
   }

   public void add(int index, FndUser fndUser) {
      internalAdd(index, fndUser);
   }

   public boolean contains(FndUser fndUser) {
      return internalContains(fndUser);
   }

   public FndUser firstElement() {
      // The cast succeeds as long as elements were stored as FndUser, which the typed add and set
      // methods and both newRecord overloads ensure.
      return (FndUser) internalFirstElement();
   }

   public FndUser get(int index) {
      return (FndUser) internalGet(index);
   }

   public int indexOf(FndUser fndUser) {
      return internalIndexOf(fndUser);
   }

   public FndUser lastElement() {
      return (FndUser) internalLastElement();
   }

   public int lastIndexOf(FndUser fndUser) {
      return internalLastIndexOf(fndUser);
   }

   public FndUser remove(int index) {
      return (FndUser) internalRemove(index);
   }

   public FndUser set(int index, FndUser fndUser) {
      return (FndUser) internalSet(index, fndUser);
   }

   public FndDetailCondition createDetailCondition(FndUser fndUser, FndQueryReferenceCategory category) {
      return createCondition(fndUser, category);
   }

   @Override
   public FndAbstractRecord newRecord() {
      return new FndUser();
   }

   public void assign(FndUserArray from) throws SystemException {
        assign(from, true);
     }

   @Override
   protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException {
      // Creates an empty record and lets it read its own fields from the stream. A ParseException
      // from malformed input propagates to the caller.
      FndUser fndUser = new FndUser();
      fndUser.parse(stream);
      return fndUser;
   }

   @Override
   protected FndAttribute newAttribute(FndAttributeMeta meta) {
      // Returns a new array of this same type for the given metadata, so derived attributes stay
      // typed as FndUserArray.
      return new FndUserArray(meta);
   }
}
