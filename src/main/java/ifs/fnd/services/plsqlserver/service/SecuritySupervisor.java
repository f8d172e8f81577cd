package ifs.fnd.services.plsqlserver.service;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SecurityException;
import ifs.fnd.base.SystemException;
import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.BufferIterator;
import ifs.fnd.buffer.Item;
import ifs.fnd.buffer.ItemNotFoundException;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndSqlValue;
import ifs.fnd.service.SQLRecognizer;
import ifs.fnd.sf.storage.FndStatement;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers which database objects the FND user of a request context may use through the PL/SQL
 * gateway. Objects have the item types of the security query: "T" for a view or package, "P" for a
 * method (Package.Method) and "R" for a presentation object.
 * <p>
 * The answer comes from the database view &lt;app owner&gt;.PLSQL_GATEWAY_GRANT, one row per
 * object granted to a user (columns FND_USER, OBJECT_TYPE, OBJECT_NAME; names compared in upper
 * case). Answers are kept in a cache shared by all instances, until clearCache empties it (cache
 * "Plsql_Gateway_Security_Cache").
 */
public class SecuritySupervisor
{
   private static final Map<String, Boolean> CACHE = new ConcurrentHashMap<>();

   private static final Pattern QUOTED = Pattern.compile("'[^']*'");
   private static final Pattern METHOD_NAME = Pattern.compile("((?:[A-Za-z][\\w$#]*|\"[^\"]+\")(?:\\.(?:[A-Za-z][\\w$#]*|\"[^\"]+\"))+)\\s*(?=\\(|;|\\}|$)");

   private final RequestContext context;

   /**
    * @param context the request whose user is checked; may be null if only clearCache is used
    */
   public SecuritySupervisor(RequestContext context)
   {
      this.context = context;
   }

   /**
    * Empties the cache of all users.
    */
   public void clearCache()
   {
      CACHE.clear();
   }

   /**
    * Answers a security query. The command holds a buffer DATA with one item per object (name and
    * type). The result gets a buffer DATA with an item for each object the user may use.
    * @throws SystemException FNDSECQRYTRIM for an empty object name
    */
   public void performSecurityQuery(Buffer command, Buffer result) throws IfsException, ItemNotFoundException
   {
      Buffer granted = context.createNewBuffer();
      BufferIterator iter = command.getBuffer("DATA").iterator();
      while (iter.hasNext())
      {
         Item item = iter.next();
         String name = item.getName() == null ? "" : item.getName().trim();
         if (name.length() == 0)
            throw new SystemException(Texts.FNDSECQRYTRIM, item.getName());
         if (isGranted(item.getType(), name))
            granted.addItem(new Item(item.getName(), item.getType(), null, null));
      }
      result.addItem("DATA", granted);
   }

   /**
    * Checks that the user may use the objects a statement names: the tables and views that
    * SQLRecognizer finds in it, and the methods (Package.Method) called by a PL/SQL statement. The
    * quotes of a name and the application owner's prefix are removed first.
    * @throws SecurityException FNDUSRDBOBJ for the first object the user may not use
    */
   void checkStatement(String sql, boolean select) throws IfsException
   {
      for (String name : new SQLRecognizer(sql, null).getTables())
         checkGranted("T", name);
      Matcher m = METHOD_NAME.matcher(QUOTED.matcher(sql).replaceAll("''"));
      while (!select && m.find())
         checkGranted("P", m.group(1));
   }

   private void checkGranted(String type, String name) throws IfsException
   {
      name = name.replace("\"", "");
      String prefix = context.getDbPrefix();
      if (prefix.length() > 0 && name.regionMatches(true, 0, prefix, 0, prefix.length()))
         name = name.substring(prefix.length());
      if (!isGranted(type, name))
         throw new SecurityException(Texts.FNDUSRDBOBJ, context.getFndUser(), name);
   }

   private boolean isGranted(String type, String name) throws IfsException
   {
      String user = context.getFndUser();
      String objectName = name.toUpperCase();
      String key = user + '\u001F' + type + '\u001F' + objectName;
      Boolean granted = CACHE.get(key);
      if (granted == null)
      {
         granted = queryGranted(user, type, objectName);
         CACHE.put(key, granted);
      }
      Logger log = context.getLogger();
      if (log.debug)
         log.debug("User &1 may use &2 '&3': &4", user, type, name, granted);
      return granted;
   }

   private Boolean queryGranted(String user, String type, String objectName) throws IfsException
   {
      FndStatement stmt = context.getDatabaseConnection().createStatement();
      try
      {
         stmt.prepare("SELECT 1 FROM " + context.getDbPrefix() + "PLSQL_GATEWAY_GRANT"
                      + " WHERE FND_USER = ? AND OBJECT_TYPE = ? AND UPPER(OBJECT_NAME) = ?");
         stmt.defineInParameter(new FndSqlValue("FND_USER", user));
         stmt.defineInParameter(new FndSqlValue("OBJECT_TYPE", type));
         stmt.defineInParameter(new FndSqlValue("OBJECT_NAME", objectName));
         stmt.setMaxRows(1);
         stmt.executeQuery();
         return stmt.getFndResult().next();
      }
      catch (SQLException e)
      {
         throw new SystemException(e, "PLSQLSECQUERY:Failed reading the grants of user &1: &2", user, e.getMessage());
      }
      finally
      {
         stmt.close();
      }
   }
}
