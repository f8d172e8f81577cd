/*
 * Drives PlsqlInvocationProcessor against a database reached through OracleStandIn, where a test
 * table, a grant row and four PLSQL_TEST_API procedures registered as call handlers are set up
 * once. Each test builds Command objects whose bind variables are items serialized with
 * ExtendedBufferFormatter, wraps them in a PlsqlInvocation, runs one of the processor's entry
 * points and parses what is written back to the commands. A context for the test user is opened
 * before every test. Covers select paging and counting, OUT and IN_OUT binds, values passed
 * between commands, ref cursors, authorization caching, refusals and the mapping of a raised
 * database error.
 */
package ifs.fnd.services.plsqlserver.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ifs.fnd.base.ApplicationException;
import ifs.fnd.base.SystemException;
import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.BufferIterator;
import ifs.fnd.buffer.ExtendedBufferFormatter;
import ifs.fnd.buffer.Item;
import ifs.fnd.buffer.StandardBuffer;
import ifs.fnd.services.plsqlserver.AuthorizationInfo;
import ifs.fnd.services.plsqlserver.AuthorizationObject;
import ifs.fnd.services.plsqlserver.Command;
import ifs.fnd.services.plsqlserver.PlsqlInvocation;
import ifs.fnd.services.plsqlserver.PropagatedVariable;
import ifs.fnd.services.plsqlserver.TypeOfEnumeration;
import ifs.fnd.services.plsqlserver.VariableTypeEnumeration;
import ifs.fnd.sf.j2ee.InApplication;
import ifs.fnd.sf.storage.FndPlsqlAccess;
import ifs.fnd.sf.storage.FndRefCursor;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.container.AppServer;
import standin.oracle.OracleStandIn;
import standin.oracle.PlsqlCall;

/**
 * The PL/SQL gateway on the Oracle stand-in. The test's "PL/SQL" (PLSQL_TEST_API) is registered as
 * stand-in bodies here.
 */
public class PlsqlInvocationProcessorTest
{
   /**
    * Field and record separator characters; an attribute string is a run of name FS value RS
    * pairs, as New_Order returns.
    */
   private static final String FS = "\u001F";
   private static final String RS = "\u001E";

   @BeforeClass
   public static void createObjects() throws Exception
   {
      // The grant row gives the user a type T grant on PLSQL_TEST_ITEM, which the authorization
      // test expects to see as authorized while Echo is not.
      sql("CREATE TABLE plsql_test_item (id NUMBER, name VARCHAR2(30), amount NUMBER(10,2))",
          "INSERT INTO plsql_test_item VALUES (1, 'A', 1.5), (2, 'B', 2.5), (3, 'C', 3.5), (4, 'D', 4.5), (5, 'E', 5.5)",
          "INSERT INTO plsql_gateway_grant VALUES ('ALAIN', 'T', 'PLSQL_TEST_ITEM')");
      // Echo(a IN, b OUT, c IN OUT): b := upper(a); c := c || a
      PlsqlCall.register("\\{ ?call " + PlsqlCall.AO + "PLSQL_TEST_API\\.Echo ?\\(\\?, ?\\?, ?\\?\\) ?\\}",
         c -> { c.set(2, c.str(1).toUpperCase()); c.set(3, c.str(3) + c.str(1)); });
      // New_Order(order_id OUT, attr OUT)
      PlsqlCall.register("\\{ ?call " + PlsqlCall.AO + "PLSQL_TEST_API\\.New_Order ?\\(\\?, ?\\?\\) ?\\}",
         c -> { c.set(1, "7"); c.set(2, "ORDER_NO" + FS + "7" + RS + "STATE" + FS + "New" + RS); });
      // New_Line(order_id IN, attr IN, result OUT): result := order_id || '/' || attr
      PlsqlCall.register("\\{ ?call " + PlsqlCall.AO + "PLSQL_TEST_API\\.New_Line ?\\(\\?, ?\\?, ?\\?\\) ?\\}",
         c -> c.set(3, c.str(1) + "/" + c.str(2)));
      // The raised message carries the procedure name before the colon, but the last test expects
      // only the text after it.
      PlsqlCall.register("\\{ ?call " + PlsqlCall.AO + "PLSQL_TEST_API\\.Fail ?\\(\\) ?\\}",
         c -> { throw PlsqlCall.raise(20110, "PLSQL_TEST_API.Fail: Not allowed"); });
   }

   /**
    * Runs the statements in order on one connection, closing statement and connection even when
    * one fails.
    */
   private static void sql(String... statements) throws Exception
   {
      try (Connection c = OracleStandIn.get().getConnection(); Statement s = c.createStatement())
      {
         for (String stmt : statements)
            s.execute(stmt);
      }
   }

   @Before
   public void openContext() throws Exception
   {
      // Opened before each test so every processor call runs as the same user, whose grants the
      // security tests read.
      standin.oracle.StandInContext.open("alain");
   }

   /**
    * Adds the bind items to one buffer in the given order and stores its serialized form on the
    * command; with no items an empty buffer is formatted.
    */
   private static Command command(String statement, Item... binds) throws Exception
   {
      Command cmd = new Command();
      cmd.statement.setValue(statement);
      Buffer buf = new StandardBuffer();
      for (Item item : binds)
         buf.addItem(item);
      cmd.bindVariables.setValue(new ExtendedBufferFormatter().format(buf));
      return cmd;
   }

   /**
    * Commands keep the given order, which is also the order in which propagated variables flow
    * from one to the next.
    */
   private static PlsqlInvocation invocation(Command... commands)
   {
      PlsqlInvocation inv = new PlsqlInvocation();
      for (Command cmd : commands)
         inv.commands.add(cmd);
      return inv;
   }

   private static Buffer parse(byte[] data) throws Exception
   {
      Buffer buf = new StandardBuffer();
      new ExtendedBufferFormatter().parse(data, buf);
      return buf;
   }

   /**
    * Linear search by name where the first match wins; a missing name fails the test with an
    * AssertionError rather than returning null.
    */
   private static Item item(Buffer buf, String name)
   {
      for (BufferIterator it = buf.iterator(); it.hasNext();)
      {
         Item item = it.next();
         if (name.equals(item.getName()))
            return item;
      }
      throw new AssertionError("No item " + name);
   }

   private static String value(Buffer buf, String name)
   {
      return item(buf, name).getString();
   }

   /**
    * The table holds ids 1 to 5.
    */
   private static final String SELECT = "SELECT id, name, amount FROM plsql_test_item WHERE id > :MIN_ID ORDER BY id";

   @Test
   public void invokeSelectReturnsRowsWithSkipMaxAndCount() throws Exception
   {
      // MIN_ID 1 leaves ids 2 to 5, four rows; skipping one and taking two returns ids 3 and 4, so
      // rowCount is 4 and the result is partial.
      Command cmd = command(SELECT, new Item("MIN_ID", "N", "IN", "1"));
      cmd.skipRows.setValue(1);
      cmd.maxRows.setValue(2);
      cmd.countRows.setValue(true);
      // Forces AMOUNT to type DEC in the returned rows, while ID keeps the numeric type N.
      cmd.selectColumns.setValue("AMOUNT=DEC");

      new PlsqlInvocationProcessor(this).invokeSelect(invocation(cmd));

      Buffer rows = parse(cmd.result.getValue());
      BufferIterator it = rows.iterator();
      Buffer row = it.next().getBuffer();
      assertEquals("3", value(row, "ID"));
      assertEquals("C", value(row, "NAME"));
      assertEquals("DEC", item(row, "AMOUNT").getType());
      assertEquals("N", item(row, "ID").getType());
      assertEquals("D", value(it.next().getBuffer(), "NAME"));
      assertFalse(it.hasNext());
      assertEquals(Long.valueOf(4), cmd.rowCount.getValue());
      assertTrue(cmd.partialResult.getValue());
      // After invokeSelect the statement text is no longer present on the command.
      assertFalse(cmd.statement.exist());
   }

   @Test
   public void invokeQueryThroughFndPlsqlAccessKeepsTheResultBuffer() throws Exception
   {
      // MIN_ID 3 matches ids 4 and 5, so two records are expected.
      Command cmd = command(SELECT, new Item("MIN_ID", "N", "IN", "3"));
      // With serialization off the rows stay as a buffer on the command and the byte result
      // remains null.
      cmd.setSerializeQueryResult(false);

      new FndPlsqlAccess().invokeQuery(invocation(cmd));

      assertTrue(cmd.result.isNull());
      assertEquals(2, new PlsqlInvocationProcessor(this).convertResultBufferToFndArray(cmd.getQueryResultBuffer()).size());
      assertFalse(cmd.partialResult.getValue());
      // rowCount stays null because countRows was never set.
      assertNull(cmd.rowCount.getValue());
   }

   @Test
   public void invokeReturnsOutAndInOutValues() throws Exception
   {
      // Echo upper-cases A into B and appends A to C, so 'x' becomes 'xabc'.
      Command cmd = command("{call PLSQL_TEST_API.Echo(:A, :B, :C)}",
         new Item("A", "T", "IN", "abc"), new Item("B", "T", "OUT", null), new Item("C", "T", "IN_OUT", "x"));

      new PlsqlInvocationProcessor(this).invoke(invocation(cmd));

      // OUT and IN_OUT values are written back into the command's serialized bind variables under
      // the same names, and the IN value is kept.
      Buffer vars = parse(cmd.bindVariables.getValue());
      assertEquals("abc", value(vars, "A"));
      assertEquals("ABC", value(vars, "B"));
      assertEquals("xabc", value(vars, "C"));
   }

   @Test
   public void propagatedVariablesPassToTheNextCommand() throws Exception
   {
      Command order = command("{call PLSQL_TEST_API.New_Order(:ORDER_ID, :ATTR)}",
         new Item("ORDER_ID", "T", "OUT", null), new Item("ATTR", "T", "OUT", null));
      // Passes the whole ORDER_ID bind value on to the next command.
      PropagatedVariable id = new PropagatedVariable();
      id.parameterName.setValue("ORDER_ID");
      id.variableType.setValue(VariableTypeEnumeration.BIND_VARIABLE);
      // Passes on only the ORDER_NO attribute taken from the ATTR attribute string.
      PropagatedVariable orderNo = new PropagatedVariable();
      orderNo.parameterName.setValue("ATTR");
      orderNo.attributeName.setValue("ORDER_NO");
      orderNo.variableType.setValue(VariableTypeEnumeration.ATTRIBUTE_NAME);
      order.propagatedVariables.add(id);
      order.propagatedVariables.add(orderNo);
      // The line has no ORDER_ID of its own, and its ATTR gets ORDER_NO.
      Command line = command("{call PLSQL_TEST_API.New_Line(:ORDER_ID, :ATTR, :RESULT)}",
         new Item("ATTR", "T", "IN", "LINE_NO" + FS + "1" + RS), new Item("RESULT", "T", "OUT", null));

      new PlsqlInvocationProcessor(this).invoke(invocation(order, line));

      // ORDER_ID 7 came from the first command, and ORDER_NO 7 was appended after the line's own
      // LINE_NO pair, so New_Line joins them as 7/LINE_NO...ORDER_NO....
      assertEquals("7/LINE_NO" + FS + "1" + RS + "ORDER_NO" + FS + "7" + RS, value(parse(line.bindVariables.getValue()), "RESULT"));
      // The propagated value is also recorded on the PropagatedVariable itself.
      assertEquals("7", orderNo.variableValue.getValue());
   }

   @Test
   public void invokeRefCursorReturnsACursorReadAfterTheCall() throws Exception
   {
      // MAX_ID 2 selects names A and B.
      Command cmd = command("SELECT name FROM plsql_test_item WHERE id <= :MAX_ID ORDER BY id", new Item("MAX_ID", "N", "IN", "2"));

      // The cursor is read after invokeRefCursor returns and must be closed, hence the
      // try-with-resources.
      try (FndRefCursor cursor = new PlsqlInvocationProcessor(this).invokeRefCursor(invocation(cmd)))
      {
         assertTrue(cursor.nextRow());
         assertEquals("A", cursor.getRecord().getAttribute("NAME").toString());
         assertTrue(cursor.nextRow());
         // Columns can also be read by 1-based position.
         assertEquals("B", cursor.getString(1));
         assertFalse(cursor.nextRow());
      }
   }

   @Test
   public void invokeRefCursorInABeanReadsTheRowsAndRefusesWhatIsNotGranted() throws Exception
   {
      // InApplication runs the lambdas inside the container; the processor created with true there
      // refuses views the user has no grant for, as the loop below checks.
      InApplication app = AppServer.lookup("server-ejb", "InApplication");
      Command cmd = command("SELECT name FROM plsql_test_item WHERE id > :MIN_ID ORDER BY id", new Item("MIN_ID", "N", "IN", "3"));
      // MIN_ID 3 gives D then E; only the first row is read.
      assertEquals("D", app.run(() -> {
         try (FndRefCursor cursor = new PlsqlInvocationProcessor(this, true).invokeRefCursor(invocation(cmd)))
         {
            cursor.nextRow();
            return cursor.getString(1);
         }
      }));
      // A view that exists without a grant and one that does not exist are both refused, with the
      // name quoted in the message.
      for (String view : new String[] {"FND_USER", "NO_SUCH_VIEW"})
      {
         try
         {
            app.run(() -> new PlsqlInvocationProcessor(this, true).invokeRefCursor(invocation(command("SELECT * FROM " + view))));
            fail();
         }
         catch (ifs.fnd.base.SecurityException e)
         {
            assertTrue(e.getMessage(), e.getMessage().contains("'" + view + "'"));
         }
      }
   }

   @Test
   public void authorizationInfoIsCachedUntilTheCacheIsCleared() throws Exception
   {
      PlsqlInvocationProcessor processor = new PlsqlInvocationProcessor(this);
      // Starts from an empty cache so answers left by earlier tests cannot affect the checks.
      processor.clearSecurityCache(new PlsqlInvocation());
      AuthorizationInfo info = new AuthorizationInfo();
      AuthorizationObject view = new AuthorizationObject();
      view.name.setValue("PLSQL_TEST_ITEM");
      view.typeOf.setValue(TypeOfEnumeration.VIEW_TYPE);
      AuthorizationObject method = new AuthorizationObject();
      method.name.setValue("Plsql_Test_API.Echo");
      method.typeOf.setValue(TypeOfEnumeration.METHOD_TYPE);
      info.authorizations.add(view);
      info.authorizations.add(method);

      // The view is granted by the row inserted in createObjects, the method is not.
      processor.getAuthorizationInfo(info);
      assertTrue(view.authorized.getValue());
      assertFalse(method.authorized.getValue());

      // The method is now granted in the database, but the cached answer still says no until the
      // cache is cleared.
      sql("INSERT INTO plsql_gateway_grant VALUES ('ALAIN', 'P', 'PLSQL_TEST_API.ECHO')");
      processor.getAuthorizationInfo(info);
      assertFalse(method.authorized.getValue());
      processor.clearSecurityCache(new PlsqlInvocation());
      processor.getAuthorizationInfo(info);
      assertTrue(method.authorized.getValue());
   }

   @Test
   public void securityChecksRefuseAMethodNotGranted() throws Exception
   {
      // No binds are needed because the check refuses before any call, quoting the method name as
      // written in the statement.
      Command cmd = command("{call PLSQL_TEST_API.New_Order(:ORDER_ID, :ATTR)}");
      try
      {
         new PlsqlInvocationProcessor(this, true).invoke(invocation(cmd));
         fail();
      }
      catch (ifs.fnd.base.SecurityException e)
      {
         assertTrue(e.getMessage(), e.getMessage().contains("'PLSQL_TEST_API.New_Order'"));
      }
   }

   @Test
   public void securityChecksEveryTableOfTheStatement() throws Exception
   {
      // A second table in a join, a quoted upper-case name and a table inside a PL/SQL block are
      // each caught.
      for (String sql : new String[] {"SELECT g.name FROM plsql_test_item g, fnd_user_tab u",
                                      "SELECT name FROM \"FND_USER_TAB\"",
                                      "BEGIN DELETE FROM fnd_user_tab WHERE identity = 'X'; END;"})
      {
         try
         {
            new PlsqlInvocationProcessor(this, true).invoke(invocation(command(sql)));
            fail(sql);
         }
         catch (ifs.fnd.base.SecurityException e)
         {
            assertTrue(e.getMessage(), e.getMessage().toUpperCase().contains("FND_USER_TAB"));
         }
      }
      // A granted table with quoted owner and name passes the check.
      new PlsqlInvocationProcessor(this, true).invoke(invocation(command("SELECT name FROM \"IFSAPP\".\"PLSQL_TEST_ITEM\"")));
   }

   @Test
   public void invokeSelectRefusesACall() throws Exception
   {
      // invokeSelect refuses a call statement with a SystemException.
      Command cmd = command("{call PLSQL_TEST_API.Echo(:A, :B, :C)}");
      try
      {
         new PlsqlInvocationProcessor(this).invokeSelect(invocation(cmd));
         fail();
      }
      catch (SystemException e)
      {
         assertTrue(e.getMessage(), e.getMessage().contains("supports only SELECT statements"));
      }
   }

   @Test
   public void invokeQueryRefusesTwoCommands() throws Exception
   {
      try
      {
         // invokeQuery accepts exactly one command; two are refused.
         new PlsqlInvocationProcessor(this).invokeQuery(invocation(command(SELECT), command(SELECT)));
         fail();
      }
      catch (SystemException e)
      {
         assertTrue(e.getMessage(), e.getMessage().contains("invokeQuery() supports only one command"));
      }
   }

   @Test
   public void databaseErrorComesBackAsApplicationException() throws Exception
   {
      try
      {
         // The error raised by Fail comes back as an ApplicationException carrying only the text
         // after the procedure name.
         new PlsqlInvocationProcessor(this).invoke(invocation(command("{call PLSQL_TEST_API.Fail()}")));
         fail();
      }
      catch (ApplicationException e)
      {
         assertEquals("Not allowed", e.getMessage());
      }
   }
}
