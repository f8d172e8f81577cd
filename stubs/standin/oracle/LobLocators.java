/*
 * Stands in for Oracle's LOB locators selected FOR UPDATE: a statement prepared CONCUR_UPDATABLE
 * for "SELECT <lob columns> FROM <table> WHERE ... FOR UPDATE" returns rows whose getBlob/getClob
 * give writable locators; updateRow() then writes what was written into them with
 * "UPDATE <table> SET <lob columns> = ? WHERE ..." and the SELECT's own binds.
 */
package standin.oracle;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OraclePreparedStatement;

final class LobLocators
{
   private static final Pattern FOR_UPDATE =
      Pattern.compile("SELECT\\s+(.+?)\\s+FROM\\s+(\\S+)(.*?)\\s+FOR\\s+UPDATE\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

   private LobLocators()
   {
   }

   /**
    * Connection.prepareStatement(sql, type, CONCUR_UPDATABLE) on the stand-in.
    */
   static Object prepare(Connection h2, String sql) throws Throwable
   {
      Matcher m = FOR_UPDATE.matcher(sql);
      if (!m.matches())
         throw OracleStandIn.oracleError(1002, "fetch out of sequence (the stand-in updates LOB locators selected FOR UPDATE only)");
      String[] columns = m.group(1).split("\\s*,\\s*");
      String update = "UPDATE " + m.group(2) + " SET " + String.join(" = ?, ", columns) + " = ?" + m.group(3);
      Object select = OracleStandIn.wrap(h2.prepareStatement(sql), OraclePreparedStatement.class);
      List<Object[]> binds = new ArrayList<>();
      return Proxy.newProxyInstance(LobLocators.class.getClassLoader(), new Class<?>[] {OraclePreparedStatement.class}, (proxy, method, args) -> {
         if (method.getName().startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer)
            binds.add(new Object[] {method, args.clone()});
         Object result = OracleStandIn.call(select, method, args);
         if (!method.getName().equals("executeQuery"))
            return result;
         Object[] written = new Object[columns.length];
         return Proxy.newProxyInstance(LobLocators.class.getClassLoader(), new Class<?>[] {ResultSet.class}, (rsProxy, rsMethod, rsArgs) -> {
            switch (rsMethod.getName())
            {
               case "getBlob":
                  return locator(Blob.class, written, (Integer) rsArgs[0] - 1, new ByteArrayOutputStream());
               case "getClob":
                  return locator(Clob.class, written, (Integer) rsArgs[0] - 1, new StringWriter());
               case "updateRow":
                  updateRow(h2, update, written, binds);
                  return null;
               default:
                  return OracleStandIn.call(result, rsMethod, rsArgs);
            }
         });
      });
   }

   /**
    * A locator whose setBinaryStream/setCharacterStream(1) hands out the stream that updateRow
    * will write; free() keeps it.
    */
   private static Object locator(Class<?> type, Object[] written, int index, Object stream)
   {
      written[index] = stream;
      return Proxy.newProxyInstance(LobLocators.class.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
         switch (m.getName())
         {
            // The position argument is ignored and the same stream is returned, unlike JDBC's Blob
            // and Clob, whose setBinaryStream and setCharacterStream write from the position
            // given.
            case "setBinaryStream":
            case "setCharacterStream":
               return stream;
            case "free":
               return null;
            // Reading the locator (length, getBytes, getSubString and the like) throws here,
            // whereas Oracle's Blob and Clob support these calls.
            default:
               throw new SQLException("The stand-in's LOB locator only writes from position 1: " + m.getName());
         }
      });
   }

   private static void updateRow(Connection h2, String sql, Object[] written, List<Object[]> binds) throws Throwable
   {
      try (PreparedStatement ps = h2.prepareStatement(sql))
      {
         for (int i = 0; i < written.length; i++)
            ps.setObject(i + 1, written[i] instanceof ByteArrayOutputStream ? ((ByteArrayOutputStream) written[i]).toByteArray()
                                                                          : written[i] == null ? null : written[i].toString());
         Object update = OracleStandIn.wrap(ps, OraclePreparedStatement.class);
         for (Object[] bind : binds)
         {
            Object[] args = ((Object[]) bind[1]).clone();
            args[0] = (Integer) args[0] + written.length;
            OracleStandIn.call(update, (Method) bind[0], args);
         }
         OracleStandIn.call(update, PreparedStatement.class.getMethod("executeUpdate"), null);
      }
   }
}
