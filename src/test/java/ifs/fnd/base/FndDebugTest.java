package ifs.fnd.base;

import static org.junit.Assert.assertTrue;

import ifs.fnd.record.TestViews;

import org.junit.After;
import org.junit.Test;

public class FndDebugTest {

   @After
   public void tearDown() {
      FndContext.clearCurrentContext();
   }

   @Test
   public void formatDebugRecordShowsValues() throws Exception {
      TestViews.Person p = new TestViews.Person();
      p.id.setValue(42);
      p.name.setValue("Ada");
      String text = FndDebug.formatDebugRecord(p);
      assertTrue(text, text.contains("PERSON (Fnd_View)"));
      assertTrue(text, text.contains("ID/* (Integer (DIRTY)) = 42"));
      assertTrue(text, text.contains("NAME/*M (Text (DIRTY)) = Ada"));
      assertTrue(text, text.contains("HEIGHT/Q (Number) Non_Existent"));
   }
}
