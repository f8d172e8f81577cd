/*
 * Runs the UserInfo activity from main. It starts the application server, looks up the local bean,
 * and calls listOperations and getUser with a serialized client header and body. It calls
 * findUsers and listLanguages with a framework context and prints each result. The finally block
 * stops the server even when a call throws.
 */
package exampleapp;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.FndFramework;
import ifs.fnd.entities.fnduser.FndUser;
import ifs.fnd.entities.fnduser.FndUserArray;
import ifs.fnd.entities.languagecode.LanguageCode;
import ifs.fnd.entities.languagecode.LanguageCodeArray;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.record.serialization.FndBufferUtil;
import ifs.fnd.record.serialization.FndSerializationUtil;
import ifs.fnd.remote.FndRemoteContext;
import ifs.fnd.remote.j2ee.FndInvocationResult;
import ifs.fnd.remote.j2ee.FndListEjbOperations;

import standin.container.AppServer;

/**
 * Starts the application server stand-in with the framework and this application, calls each
 * operation of UserInfo, prints the results and stops. The buffer operations get the header of a
 * client's context; the record operations get a server context, as code in the application passes.
 */
public final class UserInfoStart
{
   public static void main(String[] args) throws Exception
   {
      AppServer.start();
      try
      {
         UserInfoLocal userInfo = AppServer.lookup("server-ejb", "UserInfo");
         // One header, formatted from a fresh remote context, is reused for every buffer call.
         byte[] header = FndBufferUtil.formatRecord(new FndRemoteContext());

         // The request body is an empty FndListEjbOperations, and the reply body is parsed into a
         // new one whose operations list holds the names printed below.
         FndInvocationResult ops = userInfo.listOperations(header, FndSerializationUtil.formatRecord(new FndListEjbOperations()));
         FndListEjbOperations list = new FndListEjbOperations();
         FndSerializationUtil.parseRecord(ops.getOutBody().value, list);
         System.out.println("listOperations:");
         for (int i = 0; i < list.operations.size(); i++)
            System.out.println("   " + list.operations.get(i).name.getValue());

         // The cast matches the FndUserArray that findUsers wraps, and getResult hands it back.
         FndUserArray users = (FndUserArray) userInfo.findUsers(new FndQueryRecord(new FndUser()), newContext()).getResult();
         System.out.println("findUsers:");
         for (int i = 0; i < users.size(); i++)
            System.out.println("   " + users.get(i).identity.getValue() + "  " + users.get(i).description.getValue());

         LanguageCodeArray languages = (LanguageCodeArray) userInfo.listLanguages(new FndQueryRecord(new LanguageCode()), newContext()).getResult();
         System.out.println("listLanguages:");
         for (int i = 0; i < languages.size(); i++)
            System.out.println("   " + languages.get(i).langCode.getValue() + "  " + languages.get(i).description.getValue());

         // Both identities go through the same path. The line printed shows the user when the out
         // header has no error message, and the message otherwise.
         for (String identity : new String[] {AppServer.USER, "NOBODY"})
         {
            FndUser key = new FndUser();
            key.identity.setValue(identity);
            FndInvocationResult res = userInfo.getUser(header, FndSerializationUtil.formatRecord(key));
            FndContext outHeader = new FndRemoteContext();
            // getUser reports a failure in its out header rather than by throwing, so the header
            // bytes are parsed into a remote context to read the error message.
            FndBufferUtil.parseRecord(res.getOutHeader().value, outHeader);
            FndUser user = new FndUser();
            // The body is parsed on failure too, but its values are printed only when the error
            // message is null.
            FndSerializationUtil.parseRecord(res.getOutBody().value, user);
            System.out.println("getUser " + identity + ": " + (outHeader.getErrorMessage() == null
               ? user.identity.getValue() + "  " + user.description.getValue()
               : "error: " + outHeader.getErrorMessage()));
         }
      }
      finally
      {
         AppServer.stop();
      }
   }

   private static FndContext newContext()
   {
      // The record methods take a context rather than header bytes, so each call gets a new one
      // from the framework.
      return FndFramework.getFramework().newContext();
   }
}
