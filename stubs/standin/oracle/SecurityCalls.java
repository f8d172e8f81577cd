/*
 * Stands in for the application's security API in the framework's Oracle database, over the
 * tables of security.sql: the system privileges of the session's FND user
 * (App_Message_Processing_API.Get_User_System_Privileges__ in SQL,
 * Current_Oracle_User_SYS.My_System_Privileges__ as a call), Fnd_User_Property_API.Get_Value in
 * SQL, and the client logon blocks (Fnd_Client_Logon_API.New__, which is the generic LU New__ of
 * EntitySaveCalls on FND_CLIENT_LOGON_TAB, and Remove_Session). The SQL functions are H2 aliases
 * made by security.sql; the call bodies are registered with PlsqlCall.
 */
package standin.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class SecurityCalls
{
   private static final String FS = "\u001F";

   private SecurityCalls()
   {
   }

   /**
    * Registers the call bodies (from PlsqlCall's static block).
    */
   static void register()
   {
      PlsqlCall.register("\\{ ?\\? ?= ?call " + PlsqlCall.AO + "Current_Oracle_User_SYS\\.My_System_Privileges__ ?(?:\\( ?\\) ?)?\\}",
         c -> c.set(1, userSystemPrivileges(c.db())));
      PlsqlCall.register("begin " + PlsqlCall.AO + "(Fnd_Client_Logon)_API\\.New__ ?\\([?, ]*\\) ?; ?end ?;", EntitySaveCalls::newLu);
      PlsqlCall.register("begin " + PlsqlCall.AO + "Fnd_Client_Logon_API\\.Remove_Session ?\\( ?\\? ?\\) ?; ?commit ?; ?end ?;", c -> {
         removeSession(c, c.str(1));
         commit(c);
      });
      PlsqlCall.register("begin for session_ in \\((select session_id from [\\w.]+ where node = \\?)\\) loop "
         + PlsqlCall.AO + "Fnd_Client_Logon_API\\.Remove_Session ?\\( ?session_\\.session_id ?\\) ?; ?end loop ?; ?commit ?; ?end ?;", c -> {
         for (String sessionId : sessionIds(c, c.group(1), c.str(1)))
            removeSession(c, sessionId);
         commit(c);
      });
   }

   // ---- SQL functions (H2 aliases) ----

   /**
    * App_Message_Processing_API.Get_User_System_Privileges__: the privileges of the session's
    * FND user (set by Login_SYS.Init_Fnd_Session_), separated by the field separator.
    */
   public static String userSystemPrivileges(Connection conn) throws SQLException
   {
      StringBuilder result = new StringBuilder();
      try (PreparedStatement ps = conn.prepareStatement("SELECT DISTINCT p.privilege FROM fnd_user_role_runtime r"
              + " JOIN system_privilege_grant p ON p.role = r.role WHERE r.identity = @FND_USER ORDER BY p.privilege");
           ResultSet rs = ps.executeQuery())
      {
         while (rs.next())
            result.append(rs.getString(1)).append(FS);
      }
      return result.length() == 0 ? null : result.toString();
   }

   /**
    * Fnd_User_Property_API.Get_Value(identity, name): the user's property, or null.
    */
   public static String userProperty(Connection conn, String identity, String name) throws SQLException
   {
      try (PreparedStatement ps = conn.prepareStatement("SELECT property_value FROM fnd_user_property_tab WHERE identity = ? AND name = ?"))
      {
         ps.setString(1, identity);
         ps.setString(2, name);
         try (ResultSet rs = ps.executeQuery())
         {
            return rs.next() ? rs.getString(1) : null;
         }
      }
   }

   // ---- Fnd_Client_Logon_API ----

   /**
    * Remove_Session(session_id): removes the logon, if registered.
    */
   private static void removeSession(PlsqlCall c, String sessionId) throws SQLException
   {
      try (PreparedStatement ps = c.db().prepareStatement("DELETE FROM fnd_client_logon_tab WHERE session_id = ?"))
      {
         ps.setString(1, sessionId);
         ps.executeUpdate();
      }
   }

   /** The session ids the cursor of the block selects. */
   private static List<String> sessionIds(PlsqlCall c, String select, String node) throws SQLException
   {
      List<String> ids = new ArrayList<>();
      try (PreparedStatement ps = c.db().prepareStatement(select))
      {
         ps.setString(1, node);
         try (ResultSet rs = ps.executeQuery())
         {
            while (rs.next())
               ids.add(rs.getString(1));
         }
      }
      return ids;
   }

   /** COMMIT inside a block. */
   private static void commit(PlsqlCall c) throws SQLException
   {
      if (!c.db().getAutoCommit())
         c.db().commit();
   }
}
