package ifs.fnd.record.serialization;

import static org.junit.Assert.assertEquals;

import ifs.fnd.base.FndContext;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndRecord;

import java.util.List;

import org.junit.After;
import org.junit.Test;

public class FndBufferUtilArrayOfRecordsTest
{
   @After
   public void tearDown()
   {
      FndContext.clearCurrentContext();
   }

   @Test
   public void elementsWithAndWithoutNameAreParsed() throws Exception
   {
      List<?> list = FndBufferUtil.parseArrayOfRecords(
            "\u001b\u0018R\u001b\u0018A\u0015x\u001a\u001b\u0018A\u0015y\u001a\u001a", new FndRecord("R"));
      assertEquals(2, list.size());
      assertEquals("y", ((FndAbstractRecord)list.get(1)).getAttribute("A").toString());
   }
}
