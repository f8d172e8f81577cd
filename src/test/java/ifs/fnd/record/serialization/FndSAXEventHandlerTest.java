/*
 * Feeds XML strings through a JAXP SAX parser into FndSAXEventHandler. One test reads a list of
 * PERSON records under a PERSON_LIST root and expects two records. The other fills a Person and
 * expects its ADDRESS aggregate to hold the nested record. tearDown clears the current context
 * after each test.
 */
package ifs.fnd.record.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ifs.fnd.base.FndContext;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.TestViews.Person;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class FndSAXEventHandlerTest
{
   @After
   public void tearDown()
   {
      FndContext.clearCurrentContext();
   }

   @Test
   public void listWithRootNameChecksRecordsAgainstTheirOwnName() throws Exception
   {
      FndSAXEventHandler handler = new FndSAXEventHandler(new FndRecord("PERSON"));
      // The handler is switched to list mode and told the root name before parsing starts; each
      // child is then checked against the template's PERSON name.
      handler.parseListOfRecords();
      handler.setRootElementName("PERSON_LIST");
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // Only this test turns on namespace awareness; the second test keeps the factory's default.
      factory.setNamespaceAware(true);
      XMLReader reader = factory.newSAXParser().getXMLReader();
      reader.setContentHandler(handler);
      reader.parse(new InputSource(new StringReader("<PERSON_LIST><PERSON/><PERSON/></PERSON_LIST>")));
      assertEquals(2, handler.getRecords().size());
   }

   @Test
   public void parsedAggregateHasItsRecordAsValue() throws Exception
   {
      Person p = new Person();
      XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
      reader.setContentHandler(new FndSAXEventHandler(p));
      // The outer ADDRESS element is the aggregate attribute, and the inner one is the Address
      // record it holds.
      reader.parse(new InputSource(new StringReader("<PERSON><ADDRESS><ADDRESS><CITY>Lund</CITY></ADDRESS></ADDRESS></PERSON>")));
      assertEquals("Lund", p.address.getRecord().city.getValue());
      // The aggregate must report a value once its record has been parsed, not just expose the
      // record.
      assertTrue(p.address.hasValue());
   }
}
