/*
 * Stands in for the application's PL/SQL that saving entities reaches (tables in entity_save.sql):
 *  - the generic LU procedures <LU>_API.New__/Modify__/Remove__/Lock__, working on table <LU>_TAB
 *    (the table behind view <LU>); an attribute string item names a column of that table, and an
 *    item <X>_DB sets column <X> (the table keeps an enumeration's database value);
 *  - OBJID is the row's ROWKEY and OBJVERSION its ROWVERSION; a stale OBJVERSION is refused with
 *    ORA-20115, a row that is gone with ORA-20111;
 *  - New__ with action 'PREPARE' returns the table's column defaults and saves nothing;
 *  - New__ and Modify__ return the stored values of the items sent; an enumeration column comes
 *    back by its client value under its plain name (so the framework translates it through
 *    FndIidCache). Column <X> of <LU>_TAB is an enumeration when IID_VALUE_TAB has values for
 *    package <LU>_<X>_API;
 *  - a row (package, procedure, text) of PLSQL_INFO_TAB makes that procedure return the text as INFO;
 *  - the framework's enumeration block (FndIidCache) gets the values of IID_VALUE_TAB;
 *  - EMPTY_BLOB()/EMPTY_CLOB() are SQL functions (the locators are written by LobLocators).
 */
package standin.oracle;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class EntitySaveCalls
{
   private static final String FS = "\u001F";
   private static final String RS = "\u001E";
   private static final String ARGS = " ?\\( ?\\?(?: ?, ?\\?)* ?\\) ?\\}";
   private static final String LU_CALL = "\\{ ?call " + PlsqlCall.AO + "(\\w+)_API\\.";

   private EntitySaveCalls()
   {
   }

   /**
    * Registers the bodies with PlsqlCall.
    */
   static void register()
   {
      PlsqlCall.register(LU_CALL + "New__" + ARGS, EntitySaveCalls::newLu);
      PlsqlCall.register(LU_CALL + "Modify__" + ARGS, EntitySaveCalls::modifyLu);
      PlsqlCall.register(LU_CALL + "Remove__" + ARGS, EntitySaveCalls::removeLu);
      PlsqlCall.register(LU_CALL + "Lock__" + ARGS, c -> lockRow(c, "Lock__"));
      PlsqlCall.register("declare sep_ constant varchar2\\(1\\) := '\\^'; .* begin " + PlsqlCall.AO
         + "(\\w+)\\.Enumerate ?\\( ?values_ ?\\) ?; .*", EntitySaveCalls::enumerateIid);
   }

   /** EMPTY_BLOB(): an empty binary value. */
   public static byte[] emptyBlob()
   {
      return new byte[0];
   }

   /** EMPTY_CLOB(): an empty text value. */
   public static String emptyClob()
   {
      return "";
   }

   /**
    * New__(info OUT, objid OUT, objversion OUT, attr IN OUT, action IN); also the body of
    * Fnd_Client_Logon_API.New__ (SecurityCalls).
    */
   static void newLu(PlsqlCall c) throws SQLException
   {
      Lu lu = new Lu(c);
      info(c, lu, "New__");
      StringBuilder attr = new StringBuilder();
      if ("PREPARE".equals(c.str(5)))
      {
         for (Map.Entry<String, String> col : lu.defaults.entrySet())
            attr.append(lu.item(col.getKey(), c.queryValue("SELECT " + col.getValue() + " FROM dual")));
         c.set(4, attr.toString());
         return;
      }
      Map<String, String> items = lu.items(c.str(4));
      String objid = UUID.randomUUID().toString();
      StringBuilder sql = new StringBuilder("INSERT INTO " + lu.table + " (");
      for (String col : items.keySet())
         sql.append(col).append(", ");
      sql.append("ROWKEY) VALUES (").append(String.join("", Collections.nCopies(items.size(), "?, "))).append("?)");
      lu.run(sql.toString(), items, objid);
      c.set(2, objid);
      c.set(3, "1");
      c.set(4, lu.stored(objid, items));
   }

   /**
    * Modify__(info OUT, objid IN, objversion IN OUT, attr IN OUT, action IN).
    */
   private static void modifyLu(PlsqlCall c) throws SQLException
   {
      Lu lu = lockRow(c, "Modify__");
      Map<String, String> items = lu.items(c.str(4));
      StringBuilder sql = new StringBuilder("UPDATE " + lu.table + " SET ");
      for (String col : items.keySet())
         sql.append(col).append(" = ?, ");
      sql.append("ROWVERSION = ROWVERSION + 1 WHERE ROWKEY = ?");
      lu.run(sql.toString(), items, c.str(2));
      c.set(3, c.queryValue("SELECT TO_CHAR(rowversion) FROM " + lu.table + " WHERE rowkey = ?", c.str(2)));
      c.set(4, lu.stored(c.str(2), items));
   }

   /**
    * Remove__(info OUT, objid IN, objversion IN, action IN).
    */
   private static void removeLu(PlsqlCall c) throws SQLException
   {
      Lu lu = lockRow(c, "Remove__");
      lu.run("DELETE FROM " + lu.table + " WHERE ROWKEY = ?", new LinkedHashMap<>(), c.str(2));
   }

   /**
    * Lock__(info OUT, objid IN, objversion IN), and the check Modify__ and Remove__ start with:
    * the row must exist and have the version given.
    */
   private static Lu lockRow(PlsqlCall c, String method) throws SQLException
   {
      Lu lu = new Lu(c);
      Object version = c.queryValue("SELECT TO_CHAR(rowversion) FROM " + lu.table + " WHERE rowkey = ?", c.str(2));
      if (version == null)
         throw PlsqlCall.raise(20111, lu.name + ".REMOVED: The object has been removed by another user.");
      if (!version.equals(c.str(3)))
         throw PlsqlCall.raise(20115, lu.name + ".MODIFIED: The object has been modified by another user.");
      info(c, lu, method);
      return lu;
   }

   private static void info(PlsqlCall c, Lu lu, String method) throws SQLException
   {
      Object text = c.queryValue("SELECT info FROM plsql_info_tab WHERE package_name = ? AND method_name = ?",
         lu.name + "_API", method);
      c.set(1, text == null ? null : "INFO" + FS + text + RS);
   }

   /**
    * The enumeration block of FndIidCache: OUT 1 the client values, OUT 2 the database values,
    * each followed by '^'.
    */
   private static void enumerateIid(PlsqlCall c) throws SQLException
   {
      StringBuilder values = new StringBuilder();
      StringBuilder dbValues = new StringBuilder();
      try (PreparedStatement ps = c.db().prepareStatement(
         "SELECT client_value, db_value FROM iid_value_tab WHERE package_name = UPPER(?) ORDER BY position"))
      {
         ps.setString(1, c.group(1));
         try (ResultSet rs = ps.executeQuery())
         {
            while (rs.next())
            {
               values.append(rs.getString(1)).append('^');
               dbValues.append(rs.getString(2)).append('^');
            }
         }
      }
      if (values.length() == 0)
         throw PlsqlCall.undeclared(c.group(1) + ".ENUMERATE");
      c.set(1, values.toString());
      c.set(2, dbValues.toString());
   }

   /** A stored value as an attribute string value. */
   private static String image(Object value)
   {
      if (value == null)
         return "";
      if (value instanceof Timestamp)
         return new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss").format(value);
      if (value instanceof BigDecimal)
         return ((BigDecimal) value).stripTrailingZeros().toPlainString();
      return value.toString();
   }

   /**
    * The LU a call works on: its table's columns, their defaults and types.
    */
   private static final class Lu
   {
      final PlsqlCall call;
      final String name;
      final String table;
      final Map<String, String> types = new LinkedHashMap<>();
      final Map<String, String> defaults = new LinkedHashMap<>();

      Lu(PlsqlCall call) throws SQLException
      {
         this.call = call;
         name = call.group(1).toUpperCase();
         table = name + "_TAB";
         try (PreparedStatement ps = call.db().prepareStatement("SELECT column_name, data_type, column_default"
            + " FROM information_schema.columns WHERE table_schema = ? AND table_name = ? ORDER BY ordinal_position"))
         {
            ps.setString(1, OracleStandIn.OWNER);
            ps.setString(2, table);
            try (ResultSet rs = ps.executeQuery())
            {
               while (rs.next())
               {
                  String col = rs.getString(1);
                  if (col.equals("ROWKEY") || col.equals("ROWVERSION"))
                     continue;
                  types.put(col, rs.getString(2));
                  if (rs.getString(3) != null)
                     defaults.put(col, rs.getString(3));
               }
            }
         }
         if (types.isEmpty())
            throw PlsqlCall.undeclared(name + "_API");
      }

      /** The items of an attribute string by the table column they set. */
      Map<String, String> items(String attr) throws SQLException
      {
         Map<String, String> items = new LinkedHashMap<>();
         for (String item : attr == null ? new String[0] : attr.split(RS))
         {
            if (item.isEmpty())
               continue;
            String[] nv = item.split(FS, 2);
            String col = nv[0].endsWith("_DB") && !types.containsKey(nv[0]) ? nv[0].substring(0, nv[0].length() - 3) : nv[0];
            if (!types.containsKey(col))
               throw PlsqlCall.raise(20101, name + ".NOITEM: Item " + nv[0] + " does not exist.");
            items.put(col, nv.length > 1 ? nv[1] : "");
         }
         return items;
      }

      /** Runs an INSERT/UPDATE/DELETE binding the item values (converted by column type), then the extra values. */
      void run(String sql, Map<String, String> items, Object... extra) throws SQLException
      {
         try (PreparedStatement ps = call.db().prepareStatement(sql))
         {
            int i = 0;
            for (Map.Entry<String, String> item : items.entrySet())
               ps.setObject(++i, value(item.getKey(), item.getValue()));
            for (Object value : extra)
               ps.setObject(++i, value);
            ps.executeUpdate();
         }
         catch (SQLException e)
         {
            throw OracleStandIn.translate(e);
         }
      }

      /** An attribute string value as the column's value. */
      private Object value(String col, String value) throws SQLException
      {
         if (value.isEmpty())
            return null;
         String type = types.get(col);
         if (!type.startsWith("TIMESTAMP") && !type.equals("DATE"))
            return value;
         try
         {
            return new Timestamp(new SimpleDateFormat(value.length() > 10 ? "yyyy-MM-dd-HH.mm.ss" : "yyyy-MM-dd").parse(value).getTime());
         }
         catch (ParseException e)
         {
            throw PlsqlCall.raise(20101, name + ".DATEFORMAT: " + value + " is not a date.");
         }
      }

      /** The attribute string of the stored values of the items sent. */
      String stored(String objid, Map<String, String> items) throws SQLException
      {
         StringBuilder attr = new StringBuilder();
         for (String col : items.keySet())
            attr.append(item(col, call.queryValue("SELECT " + col + " FROM " + table + " WHERE rowkey = ?", objid)));
         return attr.toString();
      }

      /** One item of a returned attribute string; an enumeration column by its client value. */
      String item(String col, Object value) throws SQLException
      {
         String iid = name + "_" + col + "_API";
         if (value != null && call.queryValue("SELECT 1 FROM iid_value_tab WHERE package_name = ?", iid) != null)
            value = call.queryValue("SELECT client_value FROM iid_value_tab WHERE package_name = ? AND db_value = ?", iid, value);
         return col + FS + image(value) + RS;
      }
   }
}
