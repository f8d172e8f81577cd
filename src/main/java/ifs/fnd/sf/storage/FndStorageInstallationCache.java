/*
 * Remembers, for each record meta, whether the database tables behind a persistent view exist, and
 * asks the database only when the answer is not cached. A lookup tries the meta, then its root
 * meta, then checks each table with an anonymous PL/SQL block. The result is stored under both the
 * meta and its root, so any later view with the same root is answered from the map. The static
 * ConcurrentHashMap is seeded at class load with two entities marked installed, plus optional
 * entries from a test file, and clearCache restores that seed.
 */
package ifs.fnd.sf.storage;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.base.SystemException;
import ifs.fnd.entities.fnduser.FndUser;
import ifs.fnd.entities.languagecode.LanguageCode;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndPersistentView;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndSqlType;
import ifs.fnd.record.FndSqlValue;
import ifs.fnd.record.serialization.FndUtil;
import ifs.fnd.service.IfsProperties;
import ifs.fnd.service.SQLRecognizer;
import ifs.fnd.util.IoUtil;
import ifs.fnd.util.Str;

import java.io.IOException;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

public final class FndStorageInstallationCache
{
   /**
    * Keys are record metas; TRUE means installed and FALSE means not installed.
    */
   private static final Map<FndRecordMeta, Boolean> TABMAP = new ConcurrentHashMap<>(1000);

   /**
    * Computed once at class load. Table names without a dot are qualified with it before the
    * check.
    */
   private static final String DB_PREFIX = FndPlsqlConfig.getApplicationOwner() + ".";
   
   /**
    * Path read from a property; when the property is absent this is null and no file is loaded.
    */
   private static final String TEST_FILE = IfsProperties.getSnapshot().getProperty("fnd.storageInstallationCacheTestFile");

   /**
    * Opens a cursor over "select null from" plus the bound table name, so a missing table fails at
    * open with sqlcode -942. That error is swallowed and the out flag is left unassigned, while
    * any other error is re-raised. The flag is set to 1 only when the open succeeds.
    */
   private static final String IS_TABLE_INSTALLED = 
      "declare \n" +
      "   c_ sys_refcursor; \n" +
      "begin \n" +
      "   open c_ for 'select null from ' || ?; \n" +
      "   close c_; \n" +
      "   ? := 1; \n" +
      "exception \n" +
      "   when others then \n" +
      "      if c_%isopen then close c_; end if; \n" +
      "      if sqlcode <> -942 then \n" +
      "         raise; \n" +
      "      end if; \n" +
      "end; \n";

   static
   {
      initTableCache();
   }

   private static void initTableCache()
   {
      // These two entities are always recorded as installed, so they never trigger a database
      // check.
      TABMAP.put(new FndUser().getMeta(), Boolean.TRUE);
      TABMAP.put(new LanguageCode().getMeta(), Boolean.TRUE);

      // load test file if one is configured
      if (TEST_FILE != null)
         loadTestFile(TEST_FILE);

      Logger log = LogMgr.getDatabaseLogger();
      if (log.info)
         log.info("Storage Installation Cache initialized.");
   }

   /**
    * Clears the cache and initializes it again.
    */
   public static void clearCache()
   {
      // Empties the map and then re-seeds the fixed entries and the test file entries, so every
      // other meta is checked against the database again on its next lookup.
      TABMAP.clear();
      initTableCache();

      Logger log = LogMgr.getDatabaseLogger();
      if (log.info)
         log.info("Storage Installation Cache cleared.");
   }

   private FndStorageInstallationCache()
   {
   }

   static boolean isTableInstalled(FndPersistentView view, FndConnection c) throws SystemException
   {
      return isTableInstalled(view.getMeta(), c);
   }

   static boolean isTableInstalled(FndRecordMeta meta, FndConnection c) throws SystemException
   {
      Boolean flag = TABMAP.get(meta);
      if (flag != null)
         return flag.booleanValue();

      // A view that is not itself cached can reuse its root's answer. The answer is copied under
      // the view's own meta, so the next lookup hits the first map read.
      FndRecordMeta root = meta.getRootMeta();
      if (root != meta)
      {
         flag = TABMAP.get(root);
         if (flag != null)
         {
            TABMAP.put(meta, flag); // cache the root's flag for this meta too
            return flag.booleanValue();
         }
      }

      String tableName = meta.getTable().trim();
      // A table text starting with "(" is treated as a view definition, and every table named in
      // it must exist. For example, a definition reading from A and B checks A and then B; the
      // first missing table stops the loop and records FALSE.
      if (tableName.startsWith("("))
      {
         // if use of multiple tables
         String[] table = retrieveTableNames(tableName);

         for (String element : table)
         {
            if (!checkIfTableInstalled(element, meta, c))
            {
               // at least one of the table does not exist
               TABMAP.put(meta, Boolean.FALSE);
               // The root is marked as well, so every view sharing that root is treated as not
               // installed.
               TABMAP.put(root, Boolean.FALSE);
               return false;
            }
         }

         // all tables exist
         TABMAP.put(meta, Boolean.TRUE);
         TABMAP.put(root, Boolean.TRUE);
         return true;
      }
      else
      {
         // not joined table
         flag = checkIfTableInstalled(tableName, meta, c);
         TABMAP.put(meta, flag);
         if (root != meta)
            TABMAP.put(root, flag);

         return flag.booleanValue();
      }
   }

   /**
    * Substitutes the application owner for &AO and then lets SQLRecognizer list the tables. Any
    * failure while parsing is wrapped in a SystemException.
    */
   private static String[] retrieveTableNames(String sql) throws SystemException
   {
      try
      {
         // resolve &AO
         String appOwner = FndPlsqlConfig.getApplicationOwner();
         sql = Str.replace(sql, "&AO", appOwner);

         // get table names from viewdef
         SQLRecognizer r = new SQLRecognizer(sql, null);
         return r.getTables();
      }
      catch (Exception e)
      {
         throw new SystemException(e, e.toString());
      }
   }

   private static boolean checkIfTableInstalled(String tableName, FndRecordMeta meta, FndConnection c)
      throws SystemException
   {
      Logger log = LogMgr.getDatabaseLogger();
      
      if (log.info)
         log.info("Checking if table &1 (&2) is installed.", tableName, meta.getViewClassName());
      
      try (FndStatement stmt = c.createStatement())
      {
         // For example, "SOME_TAB" becomes DB_PREFIX followed by "SOME_TAB", while "X.SOME_TAB" is
         // used unchanged.
         if (tableName.indexOf('.') < 0)
            tableName = DB_PREFIX + tableName;
         stmt.defineInParameter(new FndSqlValue("TABLE", tableName));
         stmt.defineOutParameter("FLAG", FndSqlType.INTEGER);
         stmt.prepareCall(IS_TABLE_INSTALLED);
         stmt.execute();
         // Index 2 is the second bind placeholder, the out flag; any value other than 1 counts as
         // not installed.
         boolean ok = stmt.getInt(2) == 1;
         
         if (log.info)
            log.info("Table &1 is &2installed.", tableName, ok ? "" : "NOT ");
         
         return ok;
      }
      catch (IfsException e)
      {
         throw new SystemException(e, "CHKPKGINST:Failed to check if table &1 is installed:", tableName, e.toString());
      }
   }

   /**
    * Each line that starts with a letter holds a record class name and a flag, and "Y" in either
    * case means installed. For example, "some.pkg.Rec y" stores TRUE for that record and its root.
    * Class names that cannot be instantiated are skipped, and a file that cannot be read throws
    * IfsRuntimeException.
    */
   private static void loadTestFile(String fileName) throws IfsRuntimeException
   {
      String text = null;
      try
      {
         text = IoUtil.readFile(fileName);
      }
      catch (IOException io)
      {
         throw new IfsRuntimeException(io, "Failed to read FndStorageInstallationCache test file " + fileName);
      }

      Logger log = LogMgr.getDatabaseLogger();
      if (log.debug)
         log.debug("Loading tables from test file &1", fileName);
      
      // Splitting on both line-break characters drops empty lines, so every token has at least one
      // character for charAt(0).
      StringTokenizer x = new StringTokenizer(text, "\n\r");
      while (x.hasMoreTokens())
      {
         String line = x.nextToken();
         // ignore lines not beginning with a letter
         if (Character.isLetter(line.charAt(0)))
         {
            StringTokenizer y = new StringTokenizer(line);
            String className = y.nextToken();
            boolean installed = y.nextToken().equalsIgnoreCase("Y");
            try
            {
               FndAbstractRecord rec = FndUtil.newRecord(className);
               TABMAP.put(rec.getMeta(), installed);
               TABMAP.put(rec.getMeta().getRootMeta(), installed);
               
               if (log.debug)
                  log.debug("Added record &1", rec.getClass().getName());
            }
            catch (SystemException e)
            {
               // ignore invalid classes
               if (log.debug)
                  log.debug(e, "Skipped invalid class: &1", e.getMessage());
            }
         }
      }
   }
}
