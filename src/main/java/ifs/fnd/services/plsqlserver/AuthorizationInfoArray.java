/*
 * A typed list of AuthorizationInfo records built on FndAbstractArray. Each public accessor
 * forwards to the matching internal method of the base class. Where a record comes back, the
 * accessor casts it to AuthorizationInfo, so callers never deal with untyped records. The
 * protected factories let the base class create elements, either empty or parsed from a token
 * stream. They also let it create another array of this same type for a given attribute meta.
 */
package ifs.fnd.services.plsqlserver;

import ifs.fnd.base.ParseException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.serialization.FndTokenReader;

public class AuthorizationInfoArray extends FndAbstractArray
{
   public AuthorizationInfoArray()
   {
   }

   public AuthorizationInfoArray(FndAttributeMeta meta)
   {
      super(meta);
   }

   public boolean add(AuthorizationInfo authorizationInfo)
   {
      return internalAdd(authorizationInfo);
   }

   public void add(int index, AuthorizationInfo authorizationInfo)
   {
      internalAdd(index, authorizationInfo);
   }

   public boolean contains(AuthorizationInfo authorizationInfo)
   {
      return internalContains(authorizationInfo);
   }

   public AuthorizationInfo firstElement()
   {
      // The cast throws ClassCastException if the base class holds a record of another type. The
      // typed add and set methods here accept only AuthorizationInfo, and both newRecord variants
      // create one.
      return (AuthorizationInfo) internalFirstElement();
   }

   public AuthorizationInfo get(int index)
   {
      return (AuthorizationInfo) internalGet(index);
   }

   public int indexOf(AuthorizationInfo authorizationInfo)
   {
      return internalIndexOf(authorizationInfo);
   }

   public AuthorizationInfo lastElement()
   {
      return (AuthorizationInfo) internalLastElement();
   }

   public int lastIndexOf(AuthorizationInfo authorizationInfo)
   {
      return internalLastIndexOf(authorizationInfo);
   }

   public AuthorizationInfo remove(int index)
   {
      return (AuthorizationInfo) internalRemove(index);
   }

   public AuthorizationInfo set(int index, AuthorizationInfo authorizationInfo)
   {
      return (AuthorizationInfo) internalSet(index, authorizationInfo);
   }

   public FndAbstractRecord newRecord()
   {
      return AuthorizationInfo.newRecord();
   }

   protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
   {
      AuthorizationInfo authorizationInfo = AuthorizationInfo.newRecord();
      // The element is created empty and then filled from the stream. A ParseException thrown by
      // parse passes to the caller unchanged, and the partly filled record is dropped.
      authorizationInfo.parse(stream);
      return authorizationInfo;
   }

   protected FndAttribute newAttribute(FndAttributeMeta meta)
   {
      // Returns a new array bound to the given meta rather than a copy of this one, so no elements
      // are carried over.
      return new AuthorizationInfoArray(meta);
   }
}
