package ifs.fnd.service;

import ifs.fnd.base.ParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Recognizes the database objects named in an SQL or PL/SQL text: the tables in the FROM
 * clauses (also of sub-queries and JOINs) and the package functions called as
 * <code>Package.Function(...)</code>.
 *
 * <p>{@link #getSQLText} returns the text with the given prefix (the application owner and a
 * dot, e.g. "IFSAPP.") before every such object that has no owner yet, for example
 * <pre>
 *    select a.x, Customer_API.Get_Name(a.id) from customer_tab a, IFSAPP.order_tab b
 * </pre>
 * becomes
 * <pre>
 *    select a.x, IFSAPP.Customer_API.Get_Name(a.id) from IFSAPP.customer_tab a, IFSAPP.order_tab b
 * </pre>
 * DUAL and the Oracle supplied packages (DBMS_..., UTL_...) are left as they are. String
 * literals, quoted identifiers and comments are copied unchanged.
 *
 * <p>{@link #getTables} returns the tables of the FROM clauses as written in the text.
 */
public final class SQLRecognizer
{
   private static final int WORD = 1, DOT = 2, LPAREN = 3, RPAREN = 4, COMMA = 5, OTHER = 6;

   /** Keywords that end the table list of a FROM clause. */
   private static final Set<String> FROM_END = new HashSet<>(Arrays.asList(
      "WHERE", "GROUP", "ORDER", "HAVING", "CONNECT", "START", "UNION", "MINUS", "INTERSECT",
      "EXCEPT", "FOR", "MODEL", "OFFSET", "FETCH", "RETURNING", "INTO"));

   private static final Set<String> SET_OPERATORS = new HashSet<>(Arrays.asList(
      "UNION", "MINUS", "INTERSECT", "EXCEPT"));

   private final String sql;
   private final String dbPrefix;

   /** Significant tokens: token type and the start/end offsets in sql. */
   private final List<int[]> tokens = new ArrayList<>();

   /** Offsets in sql where the prefix is inserted, in increasing order. */
   private final List<Integer> insertions = new ArrayList<>();

   private final Set<String> tables = new LinkedHashSet<>();

   /**
    * Parses an SQL text.
    * @param sql the text
    * @param dbPrefix the prefix to put before the objects, e.g. "IFSAPP."; null or "" for none
    * @throws ParseException if a string literal, a quoted identifier or a comment is not terminated
    */
   public SQLRecognizer(String sql, String dbPrefix) throws ParseException
   {
      this.sql = sql;
      this.dbPrefix = dbPrefix;
      tokenize();
      recognize();
   }

   /**
    * Returns the text with the prefix added to the names of the recognized objects.
    */
   public String getSQLText()
   {
      if (dbPrefix == null || dbPrefix.length() == 0 || insertions.isEmpty())
         return sql;

      StringBuilder buf = new StringBuilder(sql.length() + insertions.size() * dbPrefix.length());
      int pos = 0;
      for (int at : insertions)
      {
         buf.append(sql, pos, at).append(dbPrefix);
         pos = at;
      }
      return buf.append(sql, pos, sql.length()).toString();
   }

   /**
    * Returns the names of the tables in the FROM clauses, as written in the text (with their owner
    * if the text gives one), each name once, in the order of the text.
    */
   public String[] getTables()
   {
      return tables.toArray(new String[tables.size()]);
   }

   private void tokenize() throws ParseException
   {
      int len = sql.length();
      int i = 0;
      while (i < len)
      {
         char ch = sql.charAt(i);
         int start = i;
         if (Character.isWhitespace(ch))
         {
            i++;
         }
         else if (ch == '-' && i + 1 < len && sql.charAt(i + 1) == '-')
         {
            int end = sql.indexOf('\n', i);
            i = end < 0 ? len : end + 1;
         }
         else if (ch == '/' && i + 1 < len && sql.charAt(i + 1) == '*')
         {
            int end = sql.indexOf("*/", i + 2);
            if (end < 0)
               throw new ParseException("SQLRECOGNIZER_COMMENT:Unterminated comment in SQL text: &1", sql);
            i = end + 2;
         }
         else if (ch == '\'')
         {
            i = skipQuoted(i, '\'', "SQLRECOGNIZER_LITERAL:Unterminated string literal in SQL text: &1");
         }
         else if (ch == '"')
         {
            i = skipQuoted(i, '"', "SQLRECOGNIZER_IDENTIFIER:Unterminated quoted identifier in SQL text: &1");
            tokens.add(new int[] {WORD, start, i});
         }
         else if (Character.isLetter(ch) || ch == '_')
         {
            while (i < len && isIdentifierPart(sql.charAt(i)))
               i++;
            // A word right after '&', ':' or '@' is a substitution or bind variable, not a name.
            boolean variable = start > 0 && "&:@".indexOf(sql.charAt(start - 1)) >= 0;
            tokens.add(new int[] {variable ? OTHER : WORD, start, i});
         }
         else if (Character.isDigit(ch))
         {
            while (i < len && isIdentifierPart(sql.charAt(i)))
               i++;
            tokens.add(new int[] {OTHER, start, i});
         }
         else
         {
            i++;
            int type = ch == '.' ? DOT : ch == '(' ? LPAREN : ch == ')' ? RPAREN : ch == ',' ? COMMA : OTHER;
            tokens.add(new int[] {type, start, i});
         }
      }
   }

   private int skipQuoted(int start, char quote, String error) throws ParseException
   {
      int i = start + 1;
      while (true)
      {
         int end = sql.indexOf(quote, i);
         if (end < 0)
            throw new ParseException(error, sql);
         // A doubled quote stands for the quote itself.
         if (end + 1 < sql.length() && sql.charAt(end + 1) == quote)
            i = end + 2;
         else
            return end + 1;
      }
   }

   private static boolean isIdentifierPart(char ch)
   {
      return Character.isLetterOrDigit(ch) || ch == '_' || ch == '$' || ch == '#';
   }

   /**
    * The state of one parenthesis level.
    */
   private static final class Level
   {
      boolean select;      // a SELECT or DELETE has been seen, so FROM starts a table list
      boolean inFrom;      // inside the table list of a FROM clause
      boolean expectTable; // the next name is a table
   }

   private void recognize()
   {
      List<Level> stack = new ArrayList<>();
      Level level = new Level();
      int count = tokens.size();
      int i = 0;
      while (i < count)
      {
         int[] t = tokens.get(i);
         switch (t[0])
         {
            case LPAREN:
               level.expectTable = false;
               stack.add(level);
               level = new Level();
               i++;
               break;

            case RPAREN:
               if (!stack.isEmpty())
                  level = stack.remove(stack.size() - 1);
               i++;
               break;

            case COMMA:
               if (level.inFrom)
                  level.expectTable = true;
               i++;
               break;

            case WORD:
               i = word(i, level);
               break;

            default:
               level.expectTable = false;
               i++;
               break;
         }
      }
   }

   /**
    * Handles the word at token index i and returns the index of the next token to handle.
    */
   private int word(int i, Level level)
   {
      String word = text(i).toUpperCase();
      boolean chainStart = i == 0 || tokens.get(i - 1)[0] != DOT;

      if (level.expectTable && chainStart)
      {
         level.expectTable = false;
         int end = chainEnd(i);
         if (!isType(end, LPAREN))
         {
            String name = sql.substring(tokens.get(i)[1], tokens.get(end - 1)[2]);
            if (end == i + 1 && !word.equals("DUAL"))
               insertions.add(tokens.get(i)[1]);
            if (!word.equals("DUAL"))
               tables.add(name);
            return end;
         }
      }

      if (word.equals("SELECT") || word.equals("DELETE"))
      {
         level.select = true;
         level.inFrom = false;
      }
      else if (word.equals("FROM") && level.select)
      {
         level.inFrom = true;
         level.expectTable = true;
      }
      else if (word.equals("JOIN") && level.inFrom)
      {
         level.expectTable = true;
      }
      else if (FROM_END.contains(word))
      {
         level.inFrom = false;
         level.expectTable = false;
         // After a set operator the next query needs its own SELECT.
         if (SET_OPERATORS.contains(word))
            level.select = false;
      }
      else if (chainStart)
      {
         // Package.Function( ... ): a name of exactly two parts followed by a parenthesis.
         int end = chainEnd(i);
         if (end == i + 3 && isType(end, LPAREN) && !word.startsWith("DBMS_") && !word.startsWith("UTL_"))
            insertions.add(tokens.get(i)[1]);
         return end;
      }
      return i + 1;
   }

   /**
    * Returns the token index after the dotted name starting at token index i.
    */
   private int chainEnd(int i)
   {
      int end = i + 1;
      while (isType(end, DOT) && isType(end + 1, WORD))
         end += 2;
      return end;
   }

   private boolean isType(int i, int type)
   {
      return i < tokens.size() && tokens.get(i)[0] == type;
   }

   private String text(int i)
   {
      int[] t = tokens.get(i);
      return sql.substring(t[1], t[2]);
   }
}
