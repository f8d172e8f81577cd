/*
 * Checks that FndClientLogon writes a row to fnd_client_logon for a registered HTTP session and
 * deletes it again. request builds a java.lang.reflect.Proxy request whose session id, principal
 * and headers feed register. logons reads the view back as compact strings, optionally running one
 * statement first. setUp opens a context and empties the table before each test, so each test sees
 * only the rows it creates.
 */
package ifs.fnd.sf.storage;

import static org.junit.Assert.assertEquals;

import ifs.fnd.sf.j2ee.security.FndPrincipal;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Before;
import org.junit.Test;

import standin.oracle.OracleStandIn;
import standin.oracle.StandInContext;

public class FndClientLogonTest {

   /** A request of the user in the HTTP session, sent by the program. */
   private static HttpServletRequest request(String sessionId, String user, String program) {
      // The session proxy answers getId with the given id and returns null for every other method,
      // so the id is the only session data register can see.
      HttpSession session = (HttpSession) Proxy.newProxyInstance(FndClientLogonTest.class.getClassLoader(),
         new Class<?>[] {HttpSession.class}, (p, m, a) -> "getId".equals(m.getName()) ? sessionId : null);
      return (HttpServletRequest) Proxy.newProxyInstance(FndClientLogonTest.class.getClassLoader(),
         new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> {
            switch (m.getName()) {
               case "getSession": return session;
               case "getUserPrincipal": return new FndPrincipal(user);
               // The Os-User header is percent-encoded; the first test expects "alain p" in
               // os_user, so register turns %20 into a space. Every other header is null.
               case "getHeader": return "Os-User".equals(a[0]) ? "alain%20p" : "Program".equals(a[0]) ? program : null;
               default: return null;
            }
         });
   }

   private static List<String> logons(String sql) throws Exception {
      List<String> rows = new ArrayList<>();
      try (Connection c = OracleStandIn.get().getConnection(); Statement s = c.createStatement()) {
         if (sql != null)
            s.executeUpdate(sql);
         try (ResultSet rs = s.executeQuery("SELECT directory_id, os_user, program, node FROM fnd_client_logon ORDER BY session_id")) {
            while (rs.next())
               rows.add(rs.getString(1) + "/" + rs.getString(2) + "/" + rs.getString(3) + (rs.getString(4).equals("elsewhere") ? "@elsewhere" : ""));
         }
      }
      return rows;
   }

   @Before
   public void setUp() throws Exception {
      StandInContext.open("alain");
      // The cleanup deletes from fnd_client_logon_tab, while logons reads the fnd_client_logon
      // view over it.
      logons("DELETE FROM fnd_client_logon_tab");
   }

   @Test
   public void registerRecordsTheLogonAndUnregisterRemovesIt() throws Exception {
      FndClientLogon.register(request("S1", "alain", "Client.exe"));
      // The directory id is stored upper-cased from the principal name, and the decoded Os-User
      // fills os_user.
      assertEquals("[ALAIN/alain p/Client.exe]", logons(null).toString());
      FndClientLogon.unregister("S1");
      assertEquals("[]", logons(null).toString());
   }

   @Test
   public void unregisterAllRemovesTheLogonsOfThisNodeOnly() throws Exception {
      FndClientLogon.register(request("S1", "alain", "Client.exe"));
      FndClientLogon.register(request("S2", "alain", "Other.exe"));
      // This row carries a node other than this server's, so unregisterAll must keep it; its
      // os_user and program are null, which gives ALAIN/null/null@elsewhere.
      logons("INSERT INTO fnd_client_logon_tab (session_id, node, directory_id) VALUES ('X', 'elsewhere', 'ALAIN')");
      assertEquals(3, logons(null).size());
      FndClientLogon.unregisterAll();
      assertEquals("[ALAIN/null/null@elsewhere]", logons(null).toString());
   }

   @Test
   public void internalUsersAndProgramsAreNotRegistered() throws Exception {
      // Neither the user ifsconnect nor the program w3wp.exe leads register to write a row.
      FndClientLogon.register(request("S1", "ifsconnect", "Client.exe"));
      FndClientLogon.register(request("S2", "alain", "w3wp.exe"));
      assertEquals("[]", logons(null).toString());
   }
}
