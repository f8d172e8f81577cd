/*
 * Translates client IID values into database values, caching per language and per IID PL/SQL
 * package. On the first request for a package in the current language, one PL/SQL block lists the
 * client values and encodes each one, and the two lists are kept as parallel arrays. A translation
 * looks up the client value's position in one array and returns the entry at the same position in
 * the other. No method in this class removes entries.
 */
package ifs.fnd.sf.storage;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndSqlType;
import ifs.fnd.util.Str;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public final class FndIidCache
{
   /**
    * Maps language to a map of IID package to Iid. Both levels are synchronized maps, but the
    * check and the put are separate steps.
    */
   private Map<String,Map<String,Iid>> languageMap;
   
   private static class Iid
   {
      /**
       * values and dbValues are parallel: dbValues[i] is the encoded form of values[i].
       */
      private String[] values;
      private String[] dbValues;
   }
   
   private static FndIidCache instance;
   
   static
   {
      instance = new FndIidCache();
   }
   
   private FndIidCache() {
      this.languageMap = Collections.synchronizedMap(new HashMap<String,Map<String,Iid>>());
   }
   
   public static String translateIidValue(String iidPlsqlPackage, String value, FndConnection c) throws IfsException
   {
      return instance.translateIidValueImpl(iidPlsqlPackage, value, c);
   }
   
   private String translateIidValueImpl(String iidPlsqlPackage, String value, FndConnection c) throws IfsException
   {
      String language = FndContext.getCurrentLanguage();
      Map<String,Iid> iidMap = languageMap.get(language);
      if (iidMap == null)
      {
         // concurrency: can happen concurrently, but no problem
         iidMap = Collections.synchronizedMap(new HashMap<String,Iid>());
         // If two threads both create a map for a new language, the later put replaces the earlier
         // one, and any Iid stored in the replaced map is loaded again on a later call.
         languageMap.put(language, iidMap);
      }
      
      Iid iid = iidMap.get(iidPlsqlPackage);
      if (iid == null)
      {
         // concurrency: accept that this may be done more than once
         iid = loadIid(iidPlsqlPackage, c);
         iidMap.put(iidPlsqlPackage, iid);
      }
      
      // Matching uses equals, so it is exact and case-sensitive. A null or unknown value gives -1
      // and ends in BADIIDVALUE.
      int index = indexOf(iid.values, value);
      if (index < 0)
      {
         throw new SystemException("BADIIDVALUE:Invalid client value &1 for IID package: &2",
                                      value, iidPlsqlPackage);
      }
      return iid.dbValues[index];
   }
   
   private static final String ENUMERATE_IID_VALUES;
   static
   {
      String appOwner = FndPlsqlConfig.getApplicationOwner();
      // The &AO placeholder is resolved here once, and &PKG is resolved for each package in
      // loadIid. The loop reads only segments that end in a separator: for values_ "X^Y^" it reads
      // X then Y, calls Encode on each, and appends each result followed by '^' to db_values_.
      String sql =
         "declare \n" +
         "   sep_ constant varchar2(1) := '^'; \n" +
         "   values_    varchar2(32000); \n" +
         "   db_values_ varchar2(32000); \n" +
         "   value_     varchar2(32000); \n" +
         "   db_value_  varchar2(32000); \n" +
         "   i integer; \n" +
         "   j integer; \n" +
         "begin \n" +
         "   &AO.&PKG.Enumerate(values_); \n" +
         "   values_ := replace(values_, &AO.Client_SYS.field_separator_, sep_); \n" +
         "   i := 1; \n" +
         "   loop \n" +
         "      j := instr(values_, sep_, i); \n" +
         "      exit when j = 0; \n" +
         "      value_ := substr(values_, i, j - i); \n" +
         "      i := j + 1; \n" +
         "      db_value_ := &AO.&PKG.Encode(value_); \n" +
         "      db_values_ := db_values_ || db_value_ || sep_; \n" +
         "   end loop; \n" +
         "   ? := values_; \n" +
         "   ? := db_values_; \n" +
         "end;";
      sql = Str.replace(sql, "&AO", appOwner);
      ENUMERATE_IID_VALUES = sql;
   }
   
   
   private Iid loadIid(String iidPlsqlPackage, FndConnection c) throws IfsException
   {
      FndStatement stmt = null;
      try
      {
         stmt = c.createStatement();
         // The package name is put directly into the PL/SQL text, because a package name cannot be
         // bound as a parameter.
         String sql = Str.replace(ENUMERATE_IID_VALUES, "&PKG", iidPlsqlPackage);
         stmt.prepareCall(sql);
         stmt.defineOutParameter("VALUES", FndSqlType.TEXT);
         stmt.defineOutParameter("DB_VALUES", FndSqlType.TEXT);
         stmt.execute();
         // Out parameter 1 and 2 follow the order of the two "?" placeholders: client values, then
         // encoded values.
         String values = stmt.getOutString(1);
         String dbValues = stmt.getOutString(2);
         
         Logger log = LogMgr.getDatabaseLogger();
         if (log.debug)
         {
            log.debug("Loaded IID values for &1", new Object[]{iidPlsqlPackage});
            log.debug("   values: &1", new Object[]{values});
            log.debug("   DB-values &1", new Object[]{dbValues});
         }
         Iid iid = new Iid();
         iid.values = parseValueList(values);
         iid.dbValues = parseValueList(dbValues);
         return iid;
      }
      catch (SQLException e)
      {
         throw new SystemException(e, "EXECENUMIIDVALUES:Failed enumerating IID values: &1", e.toString());
      }
      finally
      {
         if (stmt != null)
            stmt.close();
      }
   }

   private static String[] parseValueList(String valueList)
   {
      // StringTokenizer skips empty tokens, so "X^Y^" gives ["X","Y"] without a trailing empty
      // element.
      StringTokenizer st = new StringTokenizer(valueList, "^");
      String[] arr = new String[st.countTokens()];
      for (int i=0; i < arr.length; i++)
      {
         arr[i] = st.nextToken();
      }
      return arr;
   }
   
   private static int indexOf(String[] arr, String value) {
      int len = arr.length;
      for (int i = 0; i < len; i++) {
         if (arr[i].equals(value))
            return i;
      }
      return -1;
   }
}
