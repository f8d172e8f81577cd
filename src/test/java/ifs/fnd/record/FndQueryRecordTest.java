package ifs.fnd.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ifs.fnd.base.FndContext;
import ifs.fnd.record.TestViews.Line;
import ifs.fnd.record.TestViews.Person;
import ifs.fnd.record.serialization.FndBufferUtil;
import ifs.fnd.remote.FndRemoteContext;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FndQueryRecordTest
{
   @Before
   public void setUp()
   {
      FndContext.setCurrentContext(new FndRemoteContext());
   }

   @After
   public void tearDown()
   {
      FndContext.clearCurrentContext();
   }

   @Test
   public void conditionsTravelUnchanged() throws Exception
   {
      Person view = new Person();
      Line detail = new Line();
      detail.addCondition(detail.text.createEqualCondition("x"));
      FndCondition cond = view.name.createLikeCondition("A%")
         .and(view.id.createGreaterThanCondition(Long.valueOf(5)))
         .or(view.lines.createCondition(detail, FndQueryReferenceCategory.EXISTS_IN));
      FndQueryRecord query = new FndQueryRecord(view);
      query.setCondition(cond);
      query.addCondition(view.born.createLessThanCondition(new Date(0)));
      query.setOrderBy(view.name, view.created.descending());
      query.maxRows.setValue(10);
      query.skipRows.setValue(20);

      byte[] data = FndBufferUtil.formatRecord(query);
      FndQueryRecord parsed = new FndQueryRecord(new Person());
      FndBufferUtil.parseRecord(data, parsed);
      assertArrayEquals(data, FndBufferUtil.formatRecord(parsed));
      assertEquals("NAME,CREATED DESC", parsed.orderBy.getValue());
      assertEquals(Long.valueOf(10), parsed.maxRows.getValue());
      assertEquals(Long.valueOf(20), parsed.skipRows.getValue());

      FndCondition top = parsed.getCondition();
      assertEquals("AND", top.category.getValue());
      FndCondition or = (FndCondition)top.left.getRecord();
      assertEquals("OR", or.category.getValue());
      FndDetailCondition exists = (FndDetailCondition)or.right.getRecord();
      assertEquals(FndQueryReferenceCategory.EXISTS_IN, exists.getCategory());
      FndSimpleCondition inDetail = (FndSimpleCondition)exists.getDetail().getCondition();
      assertEquals("x", inDetail.getAttribute("VALUE").toString());
   }
}
