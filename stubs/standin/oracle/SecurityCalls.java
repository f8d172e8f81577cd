/*
 * Stands in for the application's security API in the framework's Oracle database, over the
 * tables of security.sql: the system privileges of the session's FND user
 * (App_Message_Processing_API.Get_User_System_Privileges__ in SQL,
 * Current_Oracle_User_SYS.My_System_Privileges__ as a call), Fnd_User_Property_API.Get_Value in
 * SQL, and the client logon blocks (Fnd_Client_Logon_API.New__ and Remove_Session). The SQL
 * functions are H2 aliases made by security.sql; the call bodies are registered with PlsqlCall.
 */
package standin.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SecurityCalls
{
   private static final String FS = "\u001F";
   private static final String RS = "\u001E";

   private SecurityCalls()
   {
   }

   /**
    * Registers the call bodies (from PlsqlCall's static block).
    */
   static void register()
   {
      PlsqlCall.register("\\{ ?\\? ?= ?call " + PlsqlCall.AO + "Current_Oracle_User_SYS\\.My_System_Privileges__ ?(?:\\( ?\\) ?)?\\}",
         c -> c.set(1, privileges(c.db(), (String) c.session().get("FND_USER"))));
      PlsqlCall.register("begin " + PlsqlCall.AO + "Fnd_Client_Logon_API\\.New__ ?\\([?, ]*\\) ?; ?end ?;", SecurityCalls::newClientLogon);
      PlsqlCall.register("begin " + PlsqlCall.AO + "Fnd_Client_Logon_API\\.Remove_Session ?\\( ?\\? ?\\) ?; ?commit ?; ?end ?;", c -> {
         removeSession(c, c.str(1));
         commit(c);
      });
      PlsqlCall.register("begin for session_ in \\((select session_id from [\\w.]+ where node like \\?)\\) loop "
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
      try (PreparedStatement ps = conn.prepareStatement("SELECT @FND_USER"); ResultSet rs = ps.executeQuery())
      {
         return privileges(conn, rs.next() ? rs.getString(1) : null);
      }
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

   private static String privileges(Connection conn, String identity) throws SQLException
   {
      StringBuilder result = new StringBuilder();
      try (PreparedStatement ps = conn.prepareStatement("SELECT DISTINCT p.privilege FROM fnd_user_role_runtime r"
         + " JOIN system_privilege_grant p ON p.role = r.role WHERE r.identity = ? ORDER BY p.privilege"))
      {
         ps.setString(1, identity);
         try (ResultSet rs = ps.executeQuery())
         {
            while (rs.next())
               result.append(rs.getString(1)).append(FS);
         }
      }
      return result.length() == 0 ? null : result.toString();
   }

   // ---- Fnd_Client_Logon_API ----

   /**
    * New__(info OUT, objid OUT, objversion OUT, attr IN OUT, action IN) with action 'DO': stores
    * the logon described by the attribute string (NAME, FS, value, RS per attribute).
    */
   private static void newClientLogon(PlsqlCall c) throws SQLException
   {
      Map<String, String> attr = new HashMap<>();
      for (String item : c.str(4).split(RS))
      {
         int fs = item.indexOf(FS);
         if (fs > 0)
            attr.put(item.substring(0, fs), item.substring(fs + 1));
      }
      String[] columns = {"SESSION_ID", "NODE", "DIRECTORY_ID", "OS_USER", "MACHINE", "PROGRAM", "USER_AGENT", "SESSION_CREATED"};
      try (PreparedStatement ps = c.db().prepareStatement("INSERT INTO fnd_client_logon_tab (" + String.join(", ", columns)
         + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)"))
      {
         for (int i = 0; i < columns.length; i++)
            ps.setString(i + 1, attr.get(columns[i]));
         ps.executeUpdate();
      }
      catch (SQLException e)
      {
         throw OracleStandIn.translate(e);
      }
      c.set(1, null);
      c.set(2, c.queryValue("SELECT rowkey FROM fnd_client_logon_tab WHERE session_id = ?", attr.get("SESSION_ID")));
      c.set(3, "1");
   }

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
