package ifs.fnd.record.serialization;

import static org.junit.Assert.assertTrue;

import ifs.fnd.base.FndContext;
import ifs.fnd.record.FndRecord;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

public class FndXmlRecordFormatterTest
{
   @After
   public void tearDown()
   {
      FndContext.clearCurrentContext();
   }

   @Test
   public void explicitNamespaceTakesTheSchemaPrefix() throws Exception
   {
      FndRecord rec = new FndRecord("PERSON");
      rec.add("NAME", "Anna");
      // The same prefix as the target namespace of FndXmlUtil.generateXsdSchema(..., "person", ...).
      String xml = new String(FndXmlUtil.formatRecord(rec, "person"), StandardCharsets.UTF_8);
      assertTrue(xml, xml.contains("xmlns=\"urn:vendor-example:schemas:person\""));
   }
}
