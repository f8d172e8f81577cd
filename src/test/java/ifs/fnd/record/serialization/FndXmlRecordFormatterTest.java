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
   public void explicitNamespaceMatchesTheGeneratedSchema() throws Exception
   {
      FndRecord rec = new FndRecord("PERSON");
      rec.add("NAME", "Anna");
      String xml = new String(FndXmlUtil.formatRecord(rec, "person"), StandardCharsets.UTF_8);
      String xsd = FndXmlUtil.generateXsdSchemaAsString(rec, null, true, "person", null, false);
      assertTrue(xml, xml.contains("xmlns=\"urn:vendor-example:schemas:person\""));
      assertTrue(xsd, xsd.contains("targetNamespace=\"urn:vendor-example:schemas:person\""));
   }
}
