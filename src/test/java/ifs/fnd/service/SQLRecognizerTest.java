/*
 * Checks SQLRecognizer on three inputs: the rewritten text, where tables and package calls without
 * an owner gain the given prefix, the list of tables found in a nested query, and a parse failure
 * on an unterminated literal.
 */
package ifs.fnd.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ifs.fnd.base.ParseException;

import org.junit.Test;

public class SQLRecognizerTest {

   @Test
   public void prefixesTablesAndPackageCallsWithoutOwner() throws Exception {
      // Mixes the cases that must stay untouched with those that must change: an owned table,
      // dual, nvl and dbms_lob calls, a literal and a line comment that contain 'from', and an
      // extract(year from ...) whose 'from' is not followed by a table.
      String sql = "select a.x, Customer_API.Get_Name(a.id), nvl(dbms_lob.getlength(a.c), 0) "
         + "from customer_tab a join IFSAPP.order_tab b on a.k = b.k, dual "
         + "where 'from x_tab' = a.y -- from y_tab\n"
         + "and exists (select 1 from line_tab l where extract(year from l.d) = Pkg.F(&0.z))";
      String expected = "select a.x, OWN.Customer_API.Get_Name(a.id), nvl(dbms_lob.getlength(a.c), 0) "
         + "from OWN.customer_tab a join IFSAPP.order_tab b on a.k = b.k, dual "
         + "where 'from x_tab' = a.y -- from y_tab\n"
         + "and exists (select 1 from OWN.line_tab l where extract(year from l.d) = OWN.Pkg.F(&0.z))";
      assertEquals(expected, new SQLRecognizer(sql, "OWN.").getSQLText());
   }

   @Test
   public void getTablesListsViewDefinitionTables() throws Exception {
      SQLRecognizer r = new SQLRecognizer(
         "(select a.x from IFSAPP.a_tab a, b_tab b where a.k = b.k union select x from (select x from a_tab) s)", null);
      // Tables come in the order they appear, with an owner kept as written; with a null prefix
      // nothing is added, so b_tab stays bare.
      assertArrayEquals(new String[] {"IFSAPP.a_tab", "b_tab", "a_tab"}, r.getTables());
   }

   @Test(expected = ParseException.class)
   public void unterminatedLiteralFails() throws Exception {
      new SQLRecognizer("select x from t where y = 'abc", "OWN.");
   }
}
