package ifs.fnd.services.plsqlserver.service;

import ifs.fnd.base.SystemException;
import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.BufferIterator;
import ifs.fnd.buffer.Item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One statement to run by PlsqlProcessor, with its bind variables. The statement names its bind
 * variables as ":NAME". They are replaced by "?" in the JDBC text, and each one is bound from the
 * item of the bind buffer with that name (case is ignored). Colons inside quoted texts, quoted
 * identifiers and comments are left alone, and so is ":=".
 */
abstract class CommandInstance
{
   private final String statement;
   private final String jdbcText;
   private final List<String> bindNames;
   private final Buffer bindVariables;

   CommandInstance(String statement, Buffer bindVariables)
   {
      this.statement = statement;
      this.bindVariables = bindVariables;
      List<String> names = new ArrayList<>();
      this.jdbcText = parse(statement, names);
      this.bindNames = Collections.unmodifiableList(names);
   }

   /**
    * Returns the statement as the client gave it.
    */
   String getStatement()
   {
      return statement;
   }

   /**
    * Returns the statement with "?" in place of each bind variable.
    */
   String getJdbcText()
   {
      return jdbcText;
   }

   /**
    * Returns the names of the bind variables in the order they appear in the statement. A name
    * that appears twice is listed twice.
    */
   List<String> getBindNames()
   {
      return bindNames;
   }

   Buffer getBindVariables()
   {
      return bindVariables;
   }

   /**
    * Returns the first bind variable with the given name (case is ignored), or null.
    */
   Item findBindVariable(String name)
   {
      BufferIterator iter = bindVariables.iterator();
      while (iter.hasNext())
      {
         Item item = iter.next();
         if (name.equalsIgnoreCase(item.getName()))
            return item;
      }
      return null;
   }

   /**
    * Returns the bind variable for a name used in the statement.
    * @throws SystemException BINDVARUNDEF if the bind buffer has no item with that name
    */
   Item getBindVariable(String name) throws SystemException
   {
      Item item = findBindVariable(name);
      if (item == null)
         throw new SystemException(Texts.BINDVARUNDEF, name);
      return item;
   }

   /**
    * True if the statement is a query: it starts with SELECT or WITH, possibly after opening
    * parentheses.
    */
   boolean isSelect()
   {
      if (statement == null)
         return false;
      String s = statement.trim();
      int i = 0;
      while (i < s.length() && (s.charAt(i) == '(' || Character.isWhitespace(s.charAt(i))))
         i++;
      return startsWithWord(s, i, "SELECT") || startsWithWord(s, i, "WITH");
   }

   private static boolean startsWithWord(String s, int pos, String word)
   {
      int end = pos + word.length();
      return s.regionMatches(true, pos, word, 0, word.length())
             && (end == s.length() || !Character.isLetterOrDigit(s.charAt(end)) && s.charAt(end) != '_');
   }

   /**
    * Replaces each ":NAME" by "?" and collects the names.
    */
   private static String parse(String sql, List<String> names)
   {
      if (sql == null)
         return null;
      StringBuilder out = new StringBuilder(sql.length());
      int len = sql.length();
      int i = 0;
      while (i < len)
      {
         char c = sql.charAt(i);
         if (c == '\'' || c == '"')
         {
            // Quoted text or identifier, up to the closing quote ('' is an escaped quote and
            // gives two quoted parts in a row)
            int end = sql.indexOf(c, i + 1);
            end = (end < 0) ? len : end + 1;
            out.append(sql, i, end);
            i = end;
         }
         else if (c == '-' && i + 1 < len && sql.charAt(i + 1) == '-')
         {
            int end = sql.indexOf('\n', i);
            end = (end < 0) ? len : end;
            out.append(sql, i, end);
            i = end;
         }
         else if (c == '/' && i + 1 < len && sql.charAt(i + 1) == '*')
         {
            int end = sql.indexOf("*/", i + 2);
            end = (end < 0) ? len : end + 2;
            out.append(sql, i, end);
            i = end;
         }
         else if (c == ':' && i + 1 < len && isNameChar(sql.charAt(i + 1)))
         {
            int end = i + 1;
            while (end < len && isNameChar(sql.charAt(end)))
               end++;
            names.add(sql.substring(i + 1, end));
            out.append('?');
            i = end;
         }
         else
         {
            out.append(c);
            i++;
         }
      }
      return out.toString();
   }

   private static boolean isNameChar(char c)
   {
      return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
   }
}
