/*
 * Checks that EjbUtils, given the bean name UserInfo and the framework logger, finds the example
 * application's bean implementing UserInfoLocal.
 */
package ifs.fnd.webservices;

import static org.junit.Assert.assertTrue;

import ifs.fnd.log.LogMgr;

import org.junit.Test;

import exampleapp.UserInfoLocal;
import standin.container.AppServer;

public class EjbUtilsTest
{
   @Test
   public void lookupAnnotatedBeanFindsTheExampleBean() throws Exception
   {
      // The container must run before the lookup; start only boots it once per JVM and otherwise
      // returns the running one.
      AppServer.start();
      assertTrue(EjbUtils.lookupAnnotatedBean("UserInfo", LogMgr.getFrameworkLogger()) instanceof UserInfoLocal);
   }
}
