/*
 * Checks password re-authentication through the service against an in-memory H2 database with one
 * user and a known password, and that a method with no provider fails with a translated message.
 * The database lives only while the admin connection opened in the class setup stays open, and the
 * teardown closes it.
 */
package ifs.fnd.sf.j2ee.security.reauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.sf.j2ee.security.reauth.spi.AuthMethod;
import ifs.fnd.sf.j2ee.security.reauth.spi.ReAuthenticationException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReAuthenticationServiceTest {

   private static final String URL = "jdbc:h2:mem:reauth";
   private static Connection admin;

   @BeforeClass
   public static void createUser() throws Exception {
      // Held open for the whole class, because an in-memory H2 database is dropped when its last
      // connection closes.
      admin = DriverManager.getConnection(URL, "sa", "");
      try (Statement st = admin.createStatement()) {
         st.execute("CREATE USER ALICE PASSWORD 'right'");
      }
   }

   @AfterClass
   public static void dropDatabase() throws Exception {
      admin.close();
   }

   /**
    * Properties the service reads: the method, the JDBC URL of the database above, and the driver
    * to load.
    */
   private static Map<String, Object> props(AuthMethod method) {
      Map<String, Object> props = new HashMap<>();
      props.put("auth.method", method);
      props.put("auth.url", URL);
      props.put("jdbc.driver", "org.h2.Driver");
      return props;
   }

   @Test
   public void rightPasswordIsAccepted() throws Exception {
      ReAuthenticationService.getInstance().authenticate("ALICE", "right", props(AuthMethod.DATABASE));
   }

   @Test(expected = ReAuthenticationException.class)
   public void wrongPasswordIsRefused() throws Exception {
      ReAuthenticationService.getInstance().authenticate("ALICE", "wrong", props(AuthMethod.DATABASE));
   }

   @Test
   public void methodWithoutProviderFails() throws Exception {
      try {
         ReAuthenticationService.getInstance().authenticate("ALICE", "right", props(AuthMethod.CUSTOM));
         fail();
      }
      catch (IfsRuntimeException e) {
         // NOAUTHPROVIDERFOUND, translated
         assertEquals("No re-authentication provider found for CUSTOM", e.getMessage());
      }
   }
}
