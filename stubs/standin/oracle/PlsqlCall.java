/*
 * Stands in for the PL/SQL engine of the framework's Oracle database: each call shape the
 * framework sends through prepareCall is matched to a small Java body that does its work on the
 * H2 tables; any other block fails as Oracle reports an unknown object (ORA-06550/PLS-00201).
 * A SELECT sent through prepareCall runs on H2 as it would on Oracle, and so does the SELECT of
 * the gateway's ref cursor block (BEGIN OPEN ? FOR <select>; END;).
 * SecurityCalls and EntitySaveCalls register their bodies from the static block below; a test
 * adds its own with register(regex, body).
 */
package standin.oracle;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.serial.SerialClob;

import oracle.jdbc.OracleCallableStatement;
import oracle.sql.DATE;

public final class PlsqlCall implements InvocationHandler
{
   /** A PL/SQL body: reads the IN values of the call and sets its OUT values, by bind position. */
   public interface Body
   {
      void run(PlsqlCall call) throws SQLException;
   }

   private static final Map<Pattern, Body> BODIES = new LinkedHashMap<>();

   /** Optional owner prefix of a package name. */
   public static final String AO = "(?:\\w+\\.)?";

   /**
    * Registers a body for call texts matching regex (case-insensitive, whitespace runs given as one blank).
    */
   public static void register(String regex, Body body)
   {
      BODIES.put(Pattern.compile(regex, Pattern.CASE_INSENSITIVE), body);
   }

   static
   {
      register("\\{ ?\\? ?= ?call " + AO + "Login_SYS\\.Init_Fnd_Session_ ?\\([?, ]*\\) ?\\}", PlsqlCall::initFndSession);
      register("\\{ ?call " + AO + "Database_SYS\\.Set_Sql_Trace__ ?\\([?, ]*\\) ?\\}", c -> { }); // no SQL trace is written
      register("begin " + AO + "Client_SYS\\.Get_Trace ?\\( ?\\? ?\\) ?; ?end ?;", c -> c.set(1, null));
      register("begin \\? ?:= ?LANGUAGE_SYS\\.LOOKUP ?\\([?, ]*\\) ?; ?end ?;", PlsqlCall::languageLookup);
      register("declare c_ sys_refcursor; begin open c_ for 'select null from ' \\|\\| \\?; .*", PlsqlCall::isTableInstalled);
      register("begin open \\? for (select .*?) ?; ?end ?;", PlsqlCall::openRefCursor);
      SecurityCalls.register();
      EntitySaveCalls.register();
   }

   private final Connection h2;
   private final Matcher match;
   private final Body body;
   private final Map<Integer, Object> values = new HashMap<>();
   private boolean wasNull;

   private PlsqlCall(Connection h2, Matcher match, Body body)
   {
      this.h2 = h2;
      this.match = match;
      this.body = body;
   }

   /**
    * Connection.prepareCall on the stand-in.
    */
   static Object prepare(Connection h2, Method prepareCall, Object[] args) throws Throwable
   {
      String text = ((String) args[0]).trim().replaceAll("\\s+", " ");
      for (Map.Entry<Pattern, Body> e : BODIES.entrySet())
      {
         Matcher m = e.getKey().matcher(text);
         if (m.matches())
            return Proxy.newProxyInstance(PlsqlCall.class.getClassLoader(),
               new Class<?>[] {OracleCallableStatement.class}, new PlsqlCall(h2, m, e.getValue()));
      }
      if (text.regionMatches(true, 0, "select ", 0, 7))
      {
         args[0] = SqlRewriter.rewrite(text, OracleStandIn.OWNER);
         return OracleStandIn.wrap(OracleStandIn.call(h2, prepareCall, args), OracleCallableStatement.class);
      }
      Matcher name = Pattern.compile("(?i)(?:call|begin|:=)\\s*([\\w$#]+(?:\\.[\\w$#]+)+)").matcher(text);
      throw undeclared(name.find() ? name.group(1) : text);
   }

   // ---- what bodies use ----

   /** The H2 connection of the session. */
   public Connection db()
   {
      return h2;
   }

   /** A group of the matched call text. */
   public String group(int i)
   {
      return match.group(i);
   }

   /** The IN value bound at a position. */
   public Object in(int pos)
   {
      return values.get(pos);
   }

   public String str(int pos)
   {
      Object v = values.get(pos);
      return v == null ? null : v.toString();
   }

   /** Sets the OUT value at a position. */
   public void set(int pos, Object value)
   {
      values.put(pos, value);
   }

   /** The error raise_application_error gives. */
   public static SQLException raise(int code, String text)
   {
      return OracleStandIn.oracleError(code, text);
   }

   /** The error of a call to an object that does not exist. */
   static SQLException undeclared(String identifier)
   {
      return OracleStandIn.oracleError(6550, "line 1, column 7:\nPLS-00201: identifier '" + identifier + "' must be declared");
   }

   /** Runs a query with parameters; the first column of the first row, or null. */
   public Object queryValue(String sql, Object... params) throws SQLException
   {
      try (PreparedStatement ps = db().prepareStatement(sql))
      {
         for (int i = 0; i < params.length; i++)
            ps.setObject(i + 1, params[i]);
         try (ResultSet rs = ps.executeQuery())
         {
            return rs.next() ? rs.getObject(1) : null;
         }
      }
      catch (SQLException e)
      {
         throw OracleStandIn.translate(e);
      }
   }

   // ---- the CallableStatement ----

   @Override
   public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
   {
      String name = m.getName();
      if (name.equals("execute") || name.equals("executeUpdate"))
      {
         body.run(this);
         return name.equals("execute") ? (Object) Boolean.FALSE : (Object) 0;
      }
      if (name.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer)
      {
         values.put((Integer) args[0], name.equals("setNull") ? null : inValue(args[1]));
         return null;
      }
      if (name.startsWith("get") && args != null && args.length == 1 && args[0] instanceof Integer)
         return outValue((Integer) args[0], m.getReturnType());
      switch (name)
      {
         case "wasNull": return wasNull;
         case "toString": return "PlsqlCall[" + match.group() + "]";
         case "hashCode": return System.identityHashCode(proxy);
         case "equals": return proxy == args[0];
         default: return null; // registerOutParameter, setMaxFieldSize, setQueryTimeout, close, ...
      }
   }

   private static Object inValue(Object v) throws Exception
   {
      if (v instanceof Reader)
      {
         StringBuilder b = new StringBuilder();
         char[] buf = new char[8192];
         for (int n; (n = ((Reader) v).read(buf)) > 0;)
            b.append(buf, 0, n);
         return b.toString();
      }
      if (v instanceof InputStream)
         return org.h2.util.IOUtils.readBytesAndClose((InputStream) v, -1);
      if (v instanceof DATE)
         return ((DATE) v).timestampValue();
      return v;
   }

   private Object outValue(int pos, Class<?> type) throws SQLException
   {
      Object v = values.get(pos);
      if (v instanceof Clob)
         v = ((Clob) v).getSubString(1, (int) ((Clob) v).length());
      wasNull = v == null;
      if (type == String.class)
         return v == null ? null : v.toString();
      if (type == Clob.class)
         return v == null ? null : new SerialClob(v.toString().toCharArray());
      if (type == BigDecimal.class)
         return v == null ? null : new BigDecimal(v.toString());
      if (type == int.class || type == long.class || type == double.class || type == boolean.class)
      {
         BigDecimal n = v == null ? BigDecimal.ZERO : v instanceof Boolean ? ((Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO)
                                                    : new BigDecimal(v.toString());
         return type == int.class ? (Object) n.intValue() : type == long.class ? (Object) n.longValue()
              : type == double.class ? (Object) n.doubleValue() : (Object) (n.signum() != 0);
      }
      return v;
   }

   // ---- the bodies of the framework's own calls ----

   /**
    * Login_SYS.Init_Fnd_Session_(directory_id, lang_code, ...): the active FND user whose
    * directory id it is becomes the session's user; the function returns its identity.
    */
   private static void initFndSession(PlsqlCall c) throws SQLException
   {
      String identity = (String) c.queryValue(
         "SELECT identity FROM fnd_user_tab WHERE web_user = UPPER(?) AND active = 'TRUE'", c.str(2));
      if (identity == null)
         throw raise(20106, "Login_SYS.NOUSER: The user " + c.str(2) + " does not exist or is not active.");
      c.queryValue("SELECT SET(@FND_USER, ?) FROM DUAL", identity); // the FND user in SQL, as Fnd_Session_API has it
      c.set(1, identity);
   }

   /**
    * LANGUAGE_SYS.LOOKUP(type, path, attribute, lang_code, main_type): the translation, or null.
    */
   private static void languageLookup(PlsqlCall c) throws SQLException
   {
      c.set(1, c.queryValue("SELECT t.text FROM language_context lc JOIN language_translation t ON t.context_id = lc.context_id"
         + " WHERE lc.type = ? AND lc.name = ? AND t.attribute = ? AND t.lang_code = ? AND lc.main_type = ?",
         c.str(2), c.str(3), c.str(4), c.str(5), c.str(6)));
   }

   /**
    * The gateway's ref cursor block, BEGIN OPEN ? FOR <select>; END;: the SELECT (rewritten as
    * other SELECTs are) runs with the binds after the cursor, whose OUT value is its rows.
    */
   private static void openRefCursor(PlsqlCall c) throws SQLException
   {
      try
      {
         PreparedStatement ps = c.db().prepareStatement(SqlRewriter.rewrite(c.group(1), OracleStandIn.OWNER));
         for (int i = 1; i <= ps.getParameterMetaData().getParameterCount(); i++)
            ps.setObject(i, c.in(i + 1));
         c.set(1, ps.executeQuery());
      }
      catch (SQLException e)
      {
         throw OracleStandIn.translate(e);
      }
   }

   /**
    * The framework's IS_TABLE_INSTALLED block: sets the flag to 1 if "select null from <name>"
    * opens; ORA-00942 leaves it unset, any other error is raised.
    */
   private static void isTableInstalled(PlsqlCall c) throws SQLException
   {
      try (Statement s = c.db().createStatement())
      {
         s.executeQuery("select null from " + c.str(1) + " where 1 = 0").close();
         c.set(2, 1);
      }
      catch (SQLException e)
      {
         SQLException ora = OracleStandIn.translate(e);
         if (ora.getErrorCode() != 942)
            throw ora;
      }
   }
}
