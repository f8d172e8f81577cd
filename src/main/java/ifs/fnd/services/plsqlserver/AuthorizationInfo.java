/*
 * Defines a PLSQL_SERVER record that pairs a system name and a user-session flag with a nested
 * array of AuthorizationObject entries. The constructor registers all three attributes with the
 * view. Both newInstance and the static newRecord return a fresh empty instance, and
 * AuthorizationInfoArray calls newRecord when it creates or parses elements.
 */
package ifs.fnd.services.plsqlserver;

import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAlpha;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndBoolean;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndView;

public class AuthorizationInfo extends FndView
{
   /**
    * Public, unlike the metadata in AuthorizationObject, so other classes can refer to this record
    * type directly. Every attribute meta below is created against it.
    */
   public static final FndRecordMeta viewMeta = new FndRecordMeta("PLSQL_SERVER", "AUTHORIZATION_INFO");

   private static final FndAttributeMeta systemNameMeta = new FndAttributeMeta(viewMeta,
                "SYSTEM_NAME", null, 0, 50);
   private static final FndAttributeMeta userSessionMeta = new FndAttributeMeta(viewMeta,
                "USER_SESSION");
   private static final FndAttributeMeta authorizationsMeta = new FndAttributeMeta(viewMeta,
                "AUTHORIZATIONS");

   public final FndAlpha               systemName            = new FndAlpha(systemNameMeta);
   public final FndBoolean             userSession           = new FndBoolean(userSessionMeta);
   public final AuthorizationObjectArray authorizations           = new AuthorizationObjectArray(authorizationsMeta);

   public AuthorizationInfo()
   {
      super(viewMeta);

      // Only the fields passed to add here are registered with the view, in this order.
      this.add(systemName);
      this.add(userSession);
      this.add(authorizations);
   }

   public FndAbstractRecord newInstance()
   {
      return new AuthorizationInfo();
   }

   public static AuthorizationInfo newRecord()
   {
      return new AuthorizationInfo();
   }
}
