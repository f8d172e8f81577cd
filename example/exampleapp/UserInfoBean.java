/*
 * Serves the UserInfo activity as a stateless EJB. Each operation passes its input and its
 * operation name to beforeCall, asks the user or language-code handler for data, passes the
 * outcome to afterCall and returns it. getUser works on serialized header and body bytes and
 * reports an IfsException inside the returned result. The three record methods take the caller's
 * context, wrap the result with it, and rethrow any IfsException after abort.
 */
package exampleapp;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsException;
import ifs.fnd.entities.fnduser.FndUser;
import ifs.fnd.entities.fnduser.FndUserArray;
import ifs.fnd.entities.fnduser.FndUserHandlerFactory;
import ifs.fnd.entities.languagecode.LanguageCodeArray;
import ifs.fnd.entities.languagecode.LanguageCodeHandlerFactory;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.record.serialization.FndSerializationUtil;
import ifs.fnd.remote.FndSkeletonParameter;
import ifs.fnd.remote.j2ee.FndArrayResultWrapper;
import ifs.fnd.remote.j2ee.FndInvocationResult;
import ifs.fnd.remote.j2ee.FndRecordResultWrapper;
import ifs.fnd.sf.j2ee.FndActivityBean;
import ifs.fnd.sf.j2ee.FndJ2eeContext;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

/**
 * The example activity UserInfo: reads users and languages through the framework's entity
 * handlers. getUser takes and returns buffers, as a client gateway calls it; findUsers and
 * listLanguages take records and the caller's context, as code in the application calls them.
 */
@Stateless(name = "UserInfo")
public class UserInfoBean extends FndActivityBean implements UserInfoLocal
{
   public UserInfoBean()
   {
      // The name matches the one given in @Stateless, and both fields are set in the constructor
      // so they hold before any operation runs.
      interfaceName = "UserInfo";
      isActivity = true;
   }

   @Override
   public String[] getOperations()
   {
      // Each name is the one its method passes to beforeCall, so renaming an operation means
      // changing both places.
      return new String[] {"Get_User", "Find_User", "Find_Users", "List_Languages"};
   }

   @Override
   @TransactionAttribute(TransactionAttributeType.REQUIRED)
   public FndInvocationResult getUser(byte[] inHeader, byte[] inBody)
   {
      FndInvocationResult result = new FndInvocationResult();
      try
      {
         // initContext runs first, from the header bytes, and the context it returns is the one
         // beforeCall receives.
         FndJ2eeContext ctx = initContext(inHeader);
         FndUser user = new FndUser();
         // The empty FndUser is filled from the body bytes and carries the key that getFndUser
         // looks up.
         FndSerializationUtil.parseRecord(inBody, user);
         beforeCall(user, "Get_User", ctx);
         FndUser found = FndUserHandlerFactory.getHandler().getFndUser(user);
         afterCall(found);
         // When an exception is thrown above, this line is not reached and no out body is set
         // here.
         result.setOutBody(new FndSkeletonParameter(FndSerializationUtil.formatRecord(found)));
      }
      catch (IfsException e)
      {
         // The exception is not rethrown. The caller learns of the failure from the returned
         // result's out header, which is how UserInfoStart reads it.
         abort(result, inBody, e);
      }
      // Runs on both the success and the failure path, so every returned result has passed through
      // formatResponse.
      formatResponse(result);
      return result;
   }

   @Override
   @TransactionAttribute(TransactionAttributeType.REQUIRED)
   public FndRecordResultWrapper findUser(FndUser user, FndContext ctx) throws IfsException
   {
      try
      {
         // Unlike getUser, this method calls no initContext: the caller's context is passed in and
         // used as it is.
         beforeCall(user, "Find_User", ctx);
         FndUser found = FndUserHandlerFactory.getHandler().getFndUser(user);
         afterCall(found);
         return new FndRecordResultWrapper(found, ctx);
      }
      catch (IfsException e)
      {
         // No result or body exists on this path, so abort gets nulls, and rethrowing lets the
         // caller see the original exception.
         abort(null, null, e);
         throw e;
      }
   }

   @Override
   @TransactionAttribute(TransactionAttributeType.REQUIRED)
   public FndArrayResultWrapper findUsers(FndQueryRecord query, FndContext ctx) throws IfsException
   {
      try
      {
         beforeCall(query, "Find_Users", ctx);
         FndUserArray users = FndUserHandlerFactory.getHandler().queryFndUser(query);
         afterCall(users);
         return new FndArrayResultWrapper(users, ctx);
      }
      catch (IfsException e)
      {
         abort(null, null, e);
         throw e;
      }
   }

   /**
    * SUPPORTS, unlike the REQUIRED methods, joins the caller's transaction when one is active and
    * otherwise runs without one.
    */
   @Override
   @TransactionAttribute(TransactionAttributeType.SUPPORTS)
   public FndArrayResultWrapper listLanguages(FndQueryRecord query, FndContext ctx) throws IfsException
   {
      try
      {
         beforeCall(query, "List_Languages", ctx);
         LanguageCodeArray languages = LanguageCodeHandlerFactory.getHandler().query(query);
         afterCall(languages);
         return new FndArrayResultWrapper(languages, ctx);
      }
      catch (IfsException e)
      {
         abort(null, null, e);
         throw e;
      }
   }
}
