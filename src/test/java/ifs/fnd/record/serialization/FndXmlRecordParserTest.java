/*
 * Parses bytes with a second element after the root element and expects a ParseException rather
 * than a record built from the first part. tearDown clears the current context after the test.
 */
package ifs.fnd.record.serialization;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.ParseException;
import ifs.fnd.record.FndRecord;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

public class FndXmlRecordParserTest
{
   @After
   public void tearDown()
   {
      FndContext.clearCurrentContext();
   }

   @Test(expected = ParseException.class)
   public void contentAfterTheRootElementIsRejected() throws Exception
   {
      FndXmlUtil.parseRecord("<R></R><JUNK/>".getBytes(StandardCharsets.UTF_8), new FndRecord("R"));
   }
}
