/*
 * Tests FndXmlUtil. A sample Person with XML special characters is formatted, parsed back and
 * formatted again to the same text; an explicit namespace name changes the default namespace; an
 * array of Persons round trips; the XSD made for decimal attributes is a valid schema with facets
 * from the meta; and unclosed XML raises ParseException. The rule installs a remote context for
 * each test.
 */
package ifs.fnd.record.serialization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ifs.fnd.base.ParseException;
import ifs.fnd.internal.FndRecordInternals;
import ifs.fnd.record.FndArray;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndDecimal;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.TestViews;
import ifs.fnd.record.TestViews.Person;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

import standin.oracle.StandInContext;

public class FndXmlUtilTest
{
   @Rule
   public final TestRule context = TestViews.remoteContext();

   @Test
   public void recordWithNestedRecordsAndAllSimpleTypesRoundTrips() throws Exception
   {
      Person sample = Person.sample();
      // The name holds all five XML special characters, which must be escaped when written and
      // restored when parsed.
      sample.name.setValue("A<&>\"'");
      byte[] xml = FndXmlUtil.formatRecord(sample);
      String text = new String(xml, StandardCharsets.UTF_8);
      // Without an explicit name, the default namespace ends in modtest_person, the view's MODTEST
      // and PERSON in lower case.
      assertTrue(text, text.contains("xmlns=\"urn:vendor-example:schemas:modtest_person\""));

      Person p = new Person();
      FndXmlUtil.parseRecord(xml, p);
      assertEquals("A<&>\"'", p.name.getValue());
      assertEquals(new BigDecimal("12345.67"), p.salary.getValue());
      assertArrayEquals(sample.picture.getValue(), p.picture.getValue());
      assertEquals(sample.created.getValue(), p.created.getValue());
      assertEquals(sample.status.getValue(), p.status.getValue());
      assertEquals("Lund", p.address.getRecord().city.getValue());
      assertEquals(2, p.lines.size());
      assertEquals("second", p.lines.get(1).text.getValue());
      // Formatting the parsed record must give the same text, so nothing was lost or reordered.
      assertEquals(text, new String(FndXmlUtil.formatRecord(p), StandardCharsets.UTF_8));
   }

   @Test
   public void explicitNamespaceTakesTheSchemaPrefix() throws Exception
   {
      FndRecord rec = new FndRecord("PERSON");
      rec.add("NAME", "Anna");
      // The same prefix as the target namespace of FndXmlUtil.generateXsdSchema(..., "person", ...).
      String xml = new String(FndXmlUtil.formatRecord(rec, "person"), StandardCharsets.UTF_8);
      // With "person" given, the namespace ends in person instead of modtest_person.
      assertTrue(xml, xml.contains("xmlns=\"urn:vendor-example:schemas:person\""));
   }

   @Test
   public void recordArrayRoundTrips() throws Exception
   {
      FndArray arr = new FndArray();
      arr.setTemplateRecord(new Person());
      arr.add(Person.sample());
      Person two = Person.sample();
      two.name.setValue("Bo");
      arr.add(two);
      byte[] xml = FndXmlUtil.formatRecordArray(arr, true, null, null);

      FndArray parsed = new FndArray();
      // The template makes parseRecordArray build Person elements, which the cast on the next
      // lines relies on.
      parsed.setTemplateRecord(new Person());
      FndXmlUtil.parseRecordArray(xml, parsed, false, null);
      assertEquals(2, parsed.size());
      assertEquals("Bo", ((Person)parsed.get(1)).name.getValue());
      assertEquals(new String(xml, StandardCharsets.UTF_8),
                   new String(FndXmlUtil.formatRecordArray(parsed, true, null, null), StandardCharsets.UTF_8));
   }

   @Test
   public void decimalFacetsComeFromTheAttributeMeta() throws Exception
   {
      StandInContext.open("alain");
      FndRecordMeta meta = new FndRecordMeta("MODTEST", "ITEM");
      FndRecord rec = new FndRecord(meta);
      // PRICE's meta carries 9 and 2, which the schema must show as totalDigits 9 and
      // fractionDigits 2. RATE has no such numbers.
      FndRecordInternals.add(rec, new FndDecimal(new FndAttributeMeta(meta, "PRICE", "PRICE", 0, 9, 2)));
      FndRecordInternals.add(rec, new FndDecimal(new FndAttributeMeta(meta, "RATE", "RATE")));
      byte[] xsd = FndXmlUtil.generateXsdSchema(rec, null, false, "item", null);
      // newSchema throws if the bytes are not a valid W3C XML Schema, so this line checks that the
      // output is well formed.
      SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new StreamSource(new ByteArrayInputStream(xsd)));
      String text = new String(xsd, StandardCharsets.UTF_8);
      assertTrue(text, text.contains("<xs:totalDigits value=\"9\"/>") && text.contains("<xs:fractionDigits value=\"2\"/>"));
   }

   @Test(expected = ParseException.class)
   public void malformedXmlGivesParseException() throws Exception
   {
      // The NAME element is never closed, so the parse must fail as ParseException.
      FndXmlUtil.parseRecord("<PERSON><NAME>x</PERSON>".getBytes(StandardCharsets.UTF_8), new Person());
   }
}
