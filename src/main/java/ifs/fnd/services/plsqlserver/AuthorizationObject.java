/*
 * Defines one entry of an authorization list as a PLSQL_SERVER record. It holds an authorized
 * flag, a name and a type drawn from TypeOfEnumeration. The constructor registers the three
 * attributes with the view, and AuthorizationObjectArray creates elements through the static
 * newRecord.
 */
package ifs.fnd.services.plsqlserver;

import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAlpha;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndBoolean;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndView;

public class AuthorizationObject extends FndView
{
   /**
    * Private, unlike the metadata in AuthorizationInfo and PlsqlInvocation, so other classes
    * cannot refer to it directly.
    */
   private static final FndRecordMeta viewMeta = new FndRecordMeta("PLSQL_SERVER", "AUTHORIZATION_OBJECT");

   private static final FndAttributeMeta authorizedMeta = new FndAttributeMeta(viewMeta,
               "AUTHORIZED");
   private static final FndAttributeMeta nameMeta = new FndAttributeMeta(viewMeta,
               "NAME", null, 0, 255);
   private static final FndAttributeMeta typeOfMeta = new FndAttributeMeta(viewMeta,
               "TYPE_OF");

   public final FndBoolean           authorized = new FndBoolean(authorizedMeta);
   public final FndAlpha             name       = new FndAlpha(nameMeta);
   public final TypeOfEnumeration    typeOf     = new TypeOfEnumeration(typeOfMeta);

   public AuthorizationObject()
   {
      super(viewMeta);

      // The order of these add calls is the order in which the attributes are registered with the
      // view.
      this.add(authorized);
      this.add(name);
      this.add(typeOf);
   }

   public FndAbstractRecord newInstance()
   {
      return new AuthorizationObject();
   }

   public static AuthorizationObject newRecord()
   {
      return new AuthorizationObject();
   }
}
