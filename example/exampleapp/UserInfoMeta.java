package exampleapp;

import ifs.fnd.entities.fnduser.FndUser;
import ifs.fnd.entities.languagecode.LanguageCode;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.sf.j2ee.meta.FndHandlerMeta;
import ifs.fnd.sf.j2ee.meta.FndOperationMeta;
import ifs.fnd.sf.j2ee.meta.FndParameterMeta;

/**
 * Meta data of the handler UserInfo, named as its TYPE in META-INF/ApplicationConfig.xml. Each
 * method creates the operation of its name in the handler.
 */
public final class UserInfoMeta
{
   private UserInfoMeta()
   {
   }

   /** FindUser: an FndUser in and out. */
   public static void findUser(FndHandlerMeta handler)
   {
      FndOperationMeta op = new FndOperationMeta(handler, "FindUser", null, null, null);
      new FndParameterMeta(op, "USER", FndParameterMeta.Type.VIEW, FndParameterMeta.Direction.IN_OUT, view(new FndUser()), false);
   }

   /** FindUsers: a query condition on FndUser in, the users found out. */
   public static void findUsers(FndHandlerMeta handler)
   {
      query(handler, "FindUsers", new FndUser());
   }

   /** ListLanguages: a query condition on LanguageCode in, the languages found out. */
   public static void listLanguages(FndHandlerMeta handler)
   {
      query(handler, "ListLanguages", new LanguageCode());
   }

   /**
    * An operation that takes a query condition on the view and returns an array of the view.
    */
   private static void query(FndHandlerMeta handler, String name, FndAbstractRecord view)
   {
      FndParameterMeta result = new FndParameterMeta(FndParameterMeta.Type.VIEW, view(view), true);
      FndOperationMeta op = new FndOperationMeta(handler, name, result, null, null);
      new FndParameterMeta(op, "CONDITION", FndParameterMeta.Type.QUERY_VIEW, FndParameterMeta.Direction.IN, null, false, true);
   }

   /**
    * The view's meta, given the view's class, which the framework creates the records from.
    */
   private static FndRecordMeta view(FndAbstractRecord view)
   {
      return view.getMeta().setViewClassName(view.getClass().getName());
   }
}
