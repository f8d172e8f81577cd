/*
 * Checks the WSDL generated for the UserInfo handler and the namespaces derived for its
 * operations. The response namespace that the WSDL declares and uses as a schema target must be
 * the same one EjbMethodInvoker writes on a serialized FindUsers response, so a document checked
 * against the WSDL matches what is actually sent.
 */
package ifs.fnd.sf.j2ee.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ifs.fnd.entities.fnduser.FndUser;
import ifs.fnd.entities.fnduser.FndUserArray;
import ifs.fnd.record.serialization.FndRecordFormat;
import ifs.fnd.sf.j2ee.EjbMethodInvoker;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.container.AppServer;

/**
 * The WSDL of the example's handler UserInfo.
 */
public class FndJ2eeMetaUtilTest
{
   @BeforeClass
   public static void start()
   {
      AppServer.start();
   }

   @Test
   public void wsdlDescribesTheDocumentsTheInvokerWrites() throws Exception
   {
      String wsdl = FndJ2eeMetaUtil.formatWsdl("UserInfo", "http://localhost/soap");
      // Built from the handler and operation names in snake case plus the direction, as the second
      // test shows for ListLanguages.
      String ns = "urn:vendor-example:schemas:user_info_find_users_response";
      assertTrue(wsdl.contains(" xmlns:xsd3=\"" + ns + "\""));
      assertTrue(wsdl.contains("<xs:schema targetNamespace=\"" + ns + "\""));
      assertTrue(wsdl.contains("<part name=\"response_body\" element=\"xsd3:FND_USER_LIST\"/>"));
      assertTrue(wsdl.contains("<part name=\"request_body\" element=\"xsd2:FND_USER_QUERY\"/>"));
      assertTrue(wsdl.contains("<soap:operation soapAction=\"urn:soap_access_provider:UserInfo:FindUsers\"/>"));
      // The handler's term definition, from the stand-in database.
      assertTrue(wsdl.contains("Reads users and languages."));

      FndUserArray users = new FndUserArray();
      users.add(new FndUser());
      // Serializes a one-user array as the invoker would answer FindUsers; its root element must
      // carry the same namespace.
      String response = new String(new EjbMethodInvoker("UserInfo", "FindUsers").formatResponse(users), StandardCharsets.UTF_8);
      assertTrue(response, response.contains("<FND_USER_LIST xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"" + ns + "\">"));
   }

   @Test
   public void namespaceNamesHandlerOperationAndDirection()
   {
      FndOperationMeta op = FndJ2eeMetaCache.getApplication().getOperation("UserInfo", "ListLanguages");
      // UserInfo and ListLanguages become user_info_list_languages, and the format adds _request
      // or _response.
      assertEquals("user_info_list_languages_request", FndJ2eeMetaUtil.getNamespaceForOperation(op, FndRecordFormat.REQUEST));
      assertEquals("user_info_list_languages_response", FndJ2eeMetaUtil.getNamespaceForOperation(op, FndRecordFormat.RESPONSE));
   }
}
