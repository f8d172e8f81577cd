/*
 * A typed list of AuthorizationObject records, used as the authorizations attribute of
 * AuthorizationInfo. Every public method delegates to the matching internal method of
 * FndAbstractArray and narrows any returned record to AuthorizationObject. The protected newRecord
 * overloads supply elements to the base class, either empty or parsed from a token stream.
 * newAttribute produces another array of this type for a different attribute meta.
 */
package ifs.fnd.services.plsqlserver;

import ifs.fnd.base.ParseException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.serialization.FndTokenReader;

public class AuthorizationObjectArray extends FndAbstractArray
{
   public AuthorizationObjectArray()
   {
   }

   public AuthorizationObjectArray(FndAttributeMeta meta)
   {
      super(meta);
   }

   public boolean add(AuthorizationObject authorizationObject)
   {
      return internalAdd(authorizationObject);
   }

   public void add(int index, AuthorizationObject authorizationObject)
   {
      internalAdd(index, authorizationObject);
   }

   public boolean contains(AuthorizationObject authorizationObject)
   {
      return internalContains(authorizationObject);
   }

   public AuthorizationObject firstElement()
   {
      // The cast fails with ClassCastException if a record of another type was stored. The typed
      // add and set methods accept only AuthorizationObject, and both factories build one.
      return (AuthorizationObject) internalFirstElement();
   }

   public AuthorizationObject get(int index)
   {
      return (AuthorizationObject) internalGet(index);
   }

   public int indexOf(AuthorizationObject authorizationObject)
   {
      return internalIndexOf(authorizationObject);
   }

   public AuthorizationObject lastElement()
   {
      return (AuthorizationObject) internalLastElement();
   }

   public int lastIndexOf(AuthorizationObject authorizationObject)
   {
      return internalLastIndexOf(authorizationObject);
   }

   public AuthorizationObject remove(int index)
   {
      return (AuthorizationObject) internalRemove(index);
   }

   public AuthorizationObject set(int index, AuthorizationObject authorizationObject)
   {
      return (AuthorizationObject) internalSet(index, authorizationObject);
   }

   public FndAbstractRecord newRecord()
   {
      return AuthorizationObject.newRecord();
   }

   protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
   {
      AuthorizationObject authorizationObject = AuthorizationObject.newRecord();
      // Parsing happens after construction, so the registered attributes exist before the stream
      // is read into them. A ParseException propagates without a record being returned.
      authorizationObject.parse(stream);
      return authorizationObject;
   }

   protected FndAttribute newAttribute(FndAttributeMeta meta)
   {
      // Builds an empty array for the given meta; existing elements are not copied.
      return new AuthorizationObjectArray(meta);
   }
}
