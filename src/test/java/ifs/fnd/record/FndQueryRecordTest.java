/*
 * Builds a query on the person view with nested AND, OR and detail-exists conditions, ordering and
 * paging. It sends the query through the buffer format and checks that the parsed condition tree,
 * order-by text and row limits match.
 */
package ifs.fnd.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ifs.fnd.record.TestViews.Line;
import ifs.fnd.record.TestViews.Person;
import ifs.fnd.record.serialization.FndBufferUtil;

import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class FndQueryRecordTest
{
   @Rule
   public final TestRule context = TestViews.remoteContext();

   /**
    * Checks one leaf condition by its NAME, OPERATOR and VALUE attributes; the exact class check
    * keeps a detail condition from passing as a simple one.
    */
   private static void assertSimple(FndAbstractRecord cond, String name, String operator, String value)
   {
      assertEquals(FndSimpleCondition.class, cond.getClass());
      assertEquals(name, cond.getAttribute("NAME").toString());
      assertEquals(operator, cond.getAttribute("OPERATOR").toString());
      assertEquals(value, cond.getAttribute("VALUE").toString());
   }

   @Test
   public void conditionsTravelUnchanged() throws Exception
   {
      Person view = new Person();
      Line detail = new Line();
      detail.addCondition(detail.text.createEqualCondition("x"));
      // Calls group in the order made, giving (like AND greater-than) OR exists; addCondition
      // below then wraps the whole tree in another AND.
      FndCondition cond = view.name.createLikeCondition("A%")
         .and(view.id.createGreaterThanCondition(Long.valueOf(5)))
         .or(view.lines.createCondition(detail, FndQueryReferenceCategory.EXISTS_IN));
      FndQueryRecord query = new FndQueryRecord(view);
      query.setCondition(cond);
      query.addCondition(view.born.createLessThanCondition(new Date(0)));
      // The sort fields are written as comma-separated text, with DESC after each descending
      // field.
      query.setOrderBy(view.name, view.created.descending());
      query.maxRows.setValue(10);
      query.skipRows.setValue(20);

      byte[] data = FndBufferUtil.formatRecord(query);
      FndQueryRecord parsed = new FndQueryRecord(new Person());
      FndBufferUtil.parseRecord(data, parsed);
      assertEquals("NAME,CREATED DESC", parsed.orderBy.getValue());
      assertEquals(Long.valueOf(10), parsed.maxRows.getValue());
      assertEquals(Long.valueOf(20), parsed.skipRows.getValue());

      FndCondition top = parsed.getCondition();
      assertEquals("AND", top.category.getValue());
      // The date condition added last becomes the right side of the top AND, and its value is
      // written as a date without a time.
      assertSimple(top.right.getRecord(), "BORN", "<", "1970-01-01");
      FndCondition or = (FndCondition)top.left.getRecord();
      assertEquals("OR", or.category.getValue());
      FndCondition and = (FndCondition)or.left.getRecord();
      assertEquals("AND", and.category.getValue());
      assertSimple(and.left.getRecord(), "NAME", "like", "A%");
      // The Long value comes back as the text 5 with the greater-than operator.
      assertSimple(and.right.getRecord(), "ID", ">", "5");
      FndDetailCondition exists = (FndDetailCondition)or.right.getRecord();
      assertEquals(FndQueryReferenceCategory.EXISTS_IN, exists.getCategory());
      // The detail's own condition travels inside the exists condition.
      assertSimple(exists.getDetail().getCondition(), "TEXT", "=", "x");

      // Attributes written without a state come back in query state, after which the
      // format is stable.
      byte[] again = FndBufferUtil.formatRecord(parsed);
      FndQueryRecord parsedAgain = new FndQueryRecord(new Person());
      FndBufferUtil.parseRecord(again, parsedAgain);
      assertArrayEquals(again, FndBufferUtil.formatRecord(parsedAgain));
   }
}
