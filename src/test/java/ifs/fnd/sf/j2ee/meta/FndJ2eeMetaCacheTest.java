/*
 * Checks the application meta data the cache builds once the container is started: its name, the
 * UserInfo handler's package, its three operations and their order, lookup of an operation by
 * handler and name, and the text that getConfigInfo returns.
 */
package ifs.fnd.sf.j2ee.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.container.AppServer;

/**
 * The meta data of the example application, read from its META-INF/ApplicationConfig.xml.
 */
public class FndJ2eeMetaCacheTest
{
   @BeforeClass
   public static void start()
   {
      AppServer.start();
   }

   @Test
   public void applicationHasItsNameHandlersAndOperations()
   {
      FndApplicationMeta app = FndJ2eeMetaCache.getApplication();
      assertEquals(AppServer.APPLICATION, app.getName());
      FndHandlerMeta handler = app.getHandler("UserInfo");
      assertEquals("exampleapp", handler.getPackage().getName());
      assertEquals(3, handler.getOperationCount());
      // Index 1 is FindUsers, the second in the order the config info lists, so indexes start at
      // zero.
      assertEquals("FindUsers", handler.getOperation(1).getName());
      assertEquals(handler, app.getOperation("UserInfo", "ListLanguages").getHandler());
      assertTrue(handler.getOperation("FindUsers").getResponseParameter().isArray());

      String info = app.getConfigInfo();
      assertTrue(info, info.startsWith("APPLICATION_NAME=" + AppServer.APPLICATION + ";"));
      assertTrue(info, info.contains("\n UserInfo -> exampleapp\n"));
      assertTrue(info, info.contains("\n UserInfo : FindUser\n UserInfo : FindUsers\n UserInfo : ListLanguages\n"));
   }
}
