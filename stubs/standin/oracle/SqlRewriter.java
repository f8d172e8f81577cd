/*
 * Stands in for the Oracle SQL dialect where H2 (MODE=Oracle) lacks it, for the SELECT texts the
 * framework generates: "(+)" outer joins become CROSS JOIN / LEFT JOIN ... ON, and package
 * functions called without parentheses (<owner>.<Pkg>.<Func>) get "()".
 */
package standin.oracle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SqlRewriter
{
   /** "<left> = <alias>.<column>(+)" */
   private static final Pattern OUTER = Pattern.compile("([\\w$#.]+)\\s*=\\s*(\\w+)\\.([\\w$#]+)\\s*\\(\\+\\)");

   private SqlRewriter()
   {
   }

   static String rewrite(String sql, String owner)
   {
      if (sql.contains("(+)"))
         sql = outerJoins(sql);
      return sql.replaceAll("(?i)\\b(" + owner + "\\.\\w+\\.\\w+)\\b(?!\\s*[(.])", "$1()");
   }

   /**
    * FROM t1 a, t2 b WHERE a.k = b.k(+) AND x -> FROM t1 a LEFT JOIN t2 b ON a.k = b.k WHERE 1=1 AND x
    * (outermost query only; the other tables of the FROM list are CROSS JOINed in their order).
    */
   private static String outerJoins(String sql)
   {
      int from = keyword(sql, "FROM", 0);
      int where = keyword(sql, "WHERE", from);
      if (from < 0 || where < 0)
         return sql;

      Map<String, List<String>> joins = new LinkedHashMap<>();
      StringBuffer rest = new StringBuffer();
      Matcher m = OUTER.matcher(sql.substring(where));
      while (m.find())
      {
         joins.computeIfAbsent(m.group(2).toUpperCase(), k -> new ArrayList<>())
              .add(m.group(1) + " = " + m.group(2) + "." + m.group(3));
         m.appendReplacement(rest, "1=1");
      }
      m.appendTail(rest);

      StringBuilder inner = new StringBuilder();
      Map<String, String> outer = new LinkedHashMap<>();
      for (String table : split(sql.substring(from + 4, where)))
      {
         String alias = table.substring(table.lastIndexOf(' ') + 1).toUpperCase();
         if (joins.containsKey(alias))
            outer.put(alias, table);
         else
            inner.append(inner.length() == 0 ? "" : " CROSS JOIN ").append(table);
      }
      for (Map.Entry<String, String> e : outer.entrySet())
         inner.append(" LEFT JOIN ").append(e.getValue()).append(" ON ").append(String.join(" AND ", joins.get(e.getKey())));
      return sql.substring(0, from) + "FROM " + inner + "\n " + rest;
   }

   /** The FROM list split at its top-level commas. */
   private static List<String> split(String list)
   {
      List<String> items = new ArrayList<>();
      int depth = 0, start = 0;
      for (int i = 0; i <= list.length(); i++)
      {
         char ch = i < list.length() ? list.charAt(i) : ',';
         if (ch == '(')
            depth++;
         else if (ch == ')')
            depth--;
         else if (ch == ',' && depth == 0)
         {
            items.add(list.substring(start, i).trim().replaceAll("\\s+", " "));
            start = i + 1;
         }
      }
      return items;
   }

   /** Position of a keyword outside parentheses and quotes, from a position on; -1 if none. */
   private static int keyword(String sql, String word, int start)
   {
      if (start < 0)
         return -1;
      int depth = 0;
      boolean quoted = false;
      for (int i = start; i < sql.length(); i++)
      {
         char ch = sql.charAt(i);
         if (ch == '\'')
            quoted = !quoted;
         else if (quoted)
            continue;
         else if (ch == '(')
            depth++;
         else if (ch == ')')
            depth--;
         else if (depth == 0 && sql.regionMatches(true, i, word, 0, word.length())
                  && (i == 0 || !Character.isJavaIdentifierPart(sql.charAt(i - 1)))
                  && (i + word.length() == sql.length() || !Character.isJavaIdentifierPart(sql.charAt(i + word.length()))))
            return i;
      }
      return -1;
   }
}
