/*
 * Tests the byte-buffer serializers FndBufferUtil and FndSerializationUtil. Each test formats
 * records to bytes, parses them into fresh views and checks values, record states and flags.
 * Several tests then format the parsed copy again and demand identical bytes. The cases are whole
 * records, raw binary mode, a record array, a query record with result rows, a hand-written
 * buffer, an in/out pair and the length-prefixed text capability. The rule gives each test a
 * remote context; the LPTEXT test makes its own context current, and the rule's after clears that
 * one too.
 */
package ifs.fnd.record.serialization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.FndFramework;
import ifs.fnd.base.capability.ApplicationCapability;
import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.Buffers;
import ifs.fnd.buffer.ExtendedBufferFormatter;
import ifs.fnd.buffer.StandardBuffer;
import ifs.fnd.capability.CapabilitySet;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.record.FndArray;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.FndRecordState;
import ifs.fnd.record.FndSimpleCondition;
import ifs.fnd.record.TestViews;
import ifs.fnd.record.TestViews.Address;
import ifs.fnd.record.TestViews.Line;
import ifs.fnd.record.TestViews.Person;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class FndBufferUtilTest
{
   @Rule
   public final TestRule context = TestViews.remoteContext();

   @Test
   public void recordRoundTrip() throws Exception
   {
      Person p = Person.sample();
      byte[] data = FndBufferUtil.formatRecord(p);
      Person q = new Person();
      FndBufferUtil.parseRecord(data, q);
      // Identical bytes on the second format show that parsing kept everything the formatter
      // writes, in the same order.
      assertArrayEquals(data, FndBufferUtil.formatRecord(q));
      assertEquals(FndRecordState.NEW_RECORD, q.getState());
      assertTrue(q.isDefaulting());
      assertEquals(p.notes.getValue(), q.notes.getValue());
      assertArrayEquals(p.picture.getValue(), q.picture.getValue());
      assertArrayEquals(new long[] {3, -1, 42}, q.scores.getLongArray());
      assertEquals(new BigDecimal("12345.67"), q.salary.getValue());
      assertEquals(p.status.getValue(), q.status.getValue());
      assertEquals("Lund", q.address.getRecord().city.getValue());
      // Requiring both isNull and isSet tells a set null apart from an attribute never touched.
      assertTrue(q.fixed.isNull() && q.fixed.isSet());
      assertEquals(FndRecordState.REMOVED_RECORD, q.lines.get(1).getState());
      assertFalse(q.lines.get(1).isRemoveAllowed());
      assertEquals("second", q.lines.get(1).text.getValue());
   }

   @Test
   public void rawBinaryValuesRoundTrip() throws Exception
   {
      // The binary-encoding switch lives in this test's context only; the rule gives the next test
      // a fresh context.
      FndContext.getCurrentContext().setEncodeBinaryValues(false);
      Person p = Person.sample();
      byte[] data = FndBufferUtil.formatRecord(p);
      Person q = new Person();
      FndBufferUtil.parseRecord(data, q);
      assertArrayEquals(p.picture.getValue(), q.picture.getValue());
      assertArrayEquals(new long[] {3, -1, 42}, q.scores.getLongArray());
   }

   @Test
   public void recordArrayRoundTrip() throws Exception
   {
      Person p = Person.sample();
      // Only the LINES array is formatted. Parsing it into q.lines uses LineArray.newRecord, so
      // the rows come back as Line.
      byte[] data = FndBufferUtil.formatRecordArray(p.lines);
      Person q = new Person();
      FndBufferUtil.parseRecordArray(data, q.lines);
      assertEquals(2, q.lines.size());
      assertEquals(Line.class, q.lines.get(0).getClass());
      assertEquals("first", q.lines.get(0).text.getValue());
      assertEquals(FndRecordState.REMOVED_RECORD, q.lines.get(1).getState());
   }

   @Test
   public void queryRecordWithResult() throws Exception
   {
      // cond is both the condition carrier and the template. The LIKE condition on NAME and
      // maxRows 10 must come back with the query record.
      Person cond = new Person();
      FndQueryRecord qrec = new FndQueryRecord(cond);
      qrec.maxRows.setValue(10);
      cond.addCondition(cond.name.createLikeCondition("A%"));
      Person result = Person.sample();
      // Result rows are put in QUERY_RECORD state before they are formatted together with the
      // query.
      result.setState(FndRecordState.QUERY_RECORD);
      Person other = new Person();
      other.name.setValue("Bo");
      other.setState(FndRecordState.QUERY_RECORD);
      FndArray arr = new FndArray();
      arr.add(result);
      arr.add(other);

      byte[] data = FndBufferUtil.formatQueryRecord(qrec, arr);
      FndQueryRecord parsed = new FndQueryRecord(new Person());
      // The rows come back in the order they were added, as Person instances built from the parsed
      // query's template.
      List<FndAbstractRecord> rows = FndBufferUtil.parseQueryRecord(data, parsed);
      assertEquals(2, rows.size());
      assertEquals("Anna", ((Person)rows.get(0)).name.getValue());
      assertEquals("Bo", ((Person)rows.get(1)).name.getValue());
      assertEquals(Long.valueOf(10), parsed.maxRows.getValue());
      assertTrue(parsed.getCondition() instanceof FndSimpleCondition);
   }

   @Test
   public void arrayElementsWithAndWithoutNameAreParsed() throws Exception
   {
      // A hand-written buffer parsed against template R must yield two records, the second with A
      // equal to y.
      List<?> list = FndBufferUtil.parseArrayOfRecords(
            "\u001b\u0018R\u001b\u0018A\u0015x\u001a\u001b\u0018A\u0015y\u001a\u001a", new FndRecord("R"));
      assertEquals(2, list.size());
      assertEquals("y", ((FndAbstractRecord)list.get(1)).getAttribute("A").toString());
   }

   @Test
   public void inOutPairRoundTrip() throws Exception
   {
      Person in = Person.sample();
      Address out = new Address();
      out.city.setValue("Malm\u00f6");
      // The in and out records are formatted into one byte array, and parseRecord fills the two
      // targets in that same order.
      byte[] data = FndSerializationUtil.formatRecord(in, out);
      Person in2 = new Person();
      Address out2 = new Address();
      FndSerializationUtil.parseRecord(data, in2, out2);
      assertEquals("Anna", in2.name.getValue());
      assertEquals("Malm\u00f6", out2.city.getValue());
      assertArrayEquals(data, FndSerializationUtil.formatRecord(in2, out2));
   }

   @Test
   public void lengthPrefixedTextKeepsMarkerCharacters() throws Exception
   {
      // A new framework context that advertises only LPTEXT becomes current in place of the rule's
      // context.
      FndContext ctx = FndFramework.getFramework().newContext();
      CapabilitySet<ApplicationCapability> caps = CapabilitySet.noneOf(ApplicationCapability.class);
      caps.add(ApplicationCapability.LPTEXT);
      ctx.setSupportedCapabilities(caps);
      FndContext.setCurrentContext(ctx);

      // The value has 10 chars but 9 code points and 13 UTF-8 bytes. A length prefix that counted
      // the wrong unit would cut or overrun it, and the control characters would break a
      // marker-based reader.
      String text = "a\u001bb\u0015c\u001a \u00e9\ud83d\ude00";
      Person p = new Person();
      p.name.setValue(text);
      p.code.setValue("X\u0018Y");
      byte[] data = FndBufferUtil.formatRecord(p);
      Person q = new Person();
      FndBufferUtil.parseRecord(data, q);
      assertEquals(text, q.name.getValue());
      assertEquals("X\u0018Y", q.code.getValue());

      // The buffer classes read the same length prefix.
      Buffer buf = new StandardBuffer();
      new ExtendedBufferFormatter().parse(data, buf);
      // The NAME line must carry the (LPT) tag and the whole text, so a reader with different
      // rules would show up here.
      assertTrue(Buffers.listToString(buf).contains("NAME/*M (LPT) = " + text + "\n"));
   }
}
