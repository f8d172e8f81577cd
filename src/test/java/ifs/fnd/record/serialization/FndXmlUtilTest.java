package ifs.fnd.record.serialization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ifs.fnd.base.ParseException;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAggregate;
import ifs.fnd.record.FndAlpha;
import ifs.fnd.record.FndArray;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndBinary;
import ifs.fnd.record.FndBoolean;
import ifs.fnd.record.FndDate;
import ifs.fnd.record.FndDecimal;
import ifs.fnd.record.FndEnumeration;
import ifs.fnd.record.FndInteger;
import ifs.fnd.record.FndNumber;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndText;
import ifs.fnd.record.FndTime;
import ifs.fnd.record.FndTimestamp;
import ifs.fnd.record.FndView;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;

import org.junit.Test;

public class FndXmlUtilTest {

   /** A nested view: one line of a person. */
   public static class Line extends FndView {
      private static final FndRecordMeta viewMeta = new FndRecordMeta("TEST_APP", "LINE");
      public final FndInteger no = new FndInteger(new FndAttributeMeta(viewMeta, "NO"));
      public final FndText note = new FndText(new FndAttributeMeta(viewMeta, "NOTE"));

      public Line() {
         super(viewMeta);
         add(no);
         add(note);
      }

      @Override
      public FndAbstractRecord newInstance() {
         return new Line();
      }
   }

   /** A view with every simple type, an aggregate and an array of nested records. */
   public static class Person extends FndView {
      private static final FndRecordMeta viewMeta = new FndRecordMeta("TEST_APP", "PERSON");
      public final FndText name = new FndText(new FndAttributeMeta(viewMeta, "NAME"));
      public final FndAlpha code = new FndAlpha(new FndAttributeMeta(viewMeta, "CODE"));
      public final FndNumber weight = new FndNumber(new FndAttributeMeta(viewMeta, "WEIGHT"));
      public final FndInteger age = new FndInteger(new FndAttributeMeta(viewMeta, "AGE"));
      public final FndDecimal salary = new FndDecimal(new FndAttributeMeta(viewMeta, "SALARY"));
      public final FndBoolean active = new FndBoolean(new FndAttributeMeta(viewMeta, "ACTIVE"));
      public final FndDate born = new FndDate(new FndAttributeMeta(viewMeta, "BORN"));
      public final FndTime wakes = new FndTime(new FndAttributeMeta(viewMeta, "WAKES"));
      public final FndTimestamp seen = new FndTimestamp(new FndAttributeMeta(viewMeta, "SEEN"));
      public final FndBinary pic = new FndBinary(new FndAttributeMeta(viewMeta, "PIC"));
      public final FndEnumeration kind = new FndEnumeration(new FndAttributeMeta(viewMeta, "KIND"));
      public final FndAggregate main = new FndAggregate(new FndAttributeMeta(viewMeta, "MAIN_LINE")) {
         @Override
         protected FndAbstractRecord getTemplateRecord() {
            return new Line();
         }
      };
      public final FndArray lines = new FndArray(new FndAttributeMeta(viewMeta, "LINES"));

      public Person() {
         super(viewMeta);
         add(name);
         add(code);
         add(weight);
         add(age);
         add(salary);
         add(active);
         add(born);
         add(wakes);
         add(seen);
         add(pic);
         add(kind);
         add(main);
         add(lines);
         lines.setTemplateRecord(new Line());
      }

      @Override
      public FndAbstractRecord newInstance() {
         return new Person();
      }
   }

   private static Line line(long no, String note) throws Exception {
      Line l = new Line();
      l.no.setValue(no);
      l.note.setValue(note);
      return l;
   }

   private static Person person(String name) throws Exception {
      Person p = new Person();
      p.name.setValue(name);
      p.code.setValue("A1");
      p.weight.setValue(72.5);
      p.age.setValue(42L);
      p.salary.setValue(new BigDecimal("1234.56"));
      p.active.setValue(true);
      p.born.setValue(new GregorianCalendar(1970, 0, 31).getTime());
      p.wakes.setValue(new GregorianCalendar(1970, 0, 1, 6, 30, 15).getTime());
      p.seen.setValue(new GregorianCalendar(2020, 4, 17, 23, 59, 58).getTime());
      p.pic.setValue(new byte[] {1, 2, 3, (byte) 0xFF});
      p.kind.parseString("FRIEND");
      p.main.setRecord(line(0, "main"));
      p.lines.add(line(1, "x"));
      p.lines.add(line(2, "y"));
      return p;
   }

   @Test
   public void recordWithNestedRecordsAndAllSimpleTypesRoundTrips() throws Exception {
      byte[] xml = FndXmlUtil.formatRecord(person("A<&>\"'"));
      String text = new String(xml, StandardCharsets.UTF_8);
      assertTrue(text, text.contains("xmlns=\"urn:vendor-example:schemas:test_app_person\""));

      Person p = new Person();
      FndXmlUtil.parseRecord(xml, p);
      assertEquals("A<&>\"'", p.name.getValue());
      assertEquals(new BigDecimal("1234.56"), p.salary.getValue());
      assertArrayEquals(new byte[] {1, 2, 3, (byte) 0xFF}, p.pic.getValue());
      assertEquals(new GregorianCalendar(2020, 4, 17, 23, 59, 58).getTime(), p.seen.getValue());
      assertEquals("main", ((Line) p.main.getRecord()).note.getValue());
      assertEquals(2, p.lines.size());
      assertEquals("y", ((Line) p.lines.get(1)).note.getValue());
      assertEquals(text, new String(FndXmlUtil.formatRecord(p), StandardCharsets.UTF_8));
   }

   @Test
   public void recordArrayRoundTrips() throws Exception {
      FndArray arr = new FndArray();
      arr.setTemplateRecord(new Person());
      arr.add(person("one"));
      arr.add(person("two"));
      byte[] xml = FndXmlUtil.formatRecordArray(arr, true, null, null);

      FndArray parsed = new FndArray();
      parsed.setTemplateRecord(new Person());
      FndXmlUtil.parseRecordArray(xml, parsed, false, null);
      assertEquals(2, parsed.size());
      assertEquals("two", ((Person) parsed.get(1)).name.getValue());
      assertEquals(new String(xml, StandardCharsets.UTF_8),
            new String(FndXmlUtil.formatRecordArray(parsed, true, null, null), StandardCharsets.UTF_8));
   }

   @Test(expected = ParseException.class)
   public void malformedXmlGivesParseException() throws Exception {
      FndXmlUtil.parseRecord("<PERSON><NAME>x</PERSON>".getBytes(StandardCharsets.UTF_8), new Person());
   }
}
