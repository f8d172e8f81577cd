/*
 * Round-trips FndSimpleArray values of each element type through the buffer format, and checks the
 * message raised when an element value can't be parsed. roundTrip adds an array to a HOLDER
 * record, formats that record to bytes with FndBufferUtil, parses the bytes into a fresh HOLDER
 * and reads the array back by name. Both tests need a current context. The rule installs one
 * before each test and clears it after; the date test reads its timestamp format from that
 * context.
 */
package ifs.fnd.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.ParseException;
import ifs.fnd.record.serialization.FndBufferUtil;
import ifs.fnd.record.serialization.FndSimpleArrayParser;

import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class FndSimpleArrayTest
{
   @Rule
   public final TestRule context = TestViews.remoteContext();

   /**
    * The buffer utility formats and parses whole records, so the array has to travel inside one.
    * The parsed HOLDER starts with no attributes, so the attribute found by name is the one the
    * parser built. The cast expects it to come back as an FndSimpleArray.
    */
   private static FndSimpleArray roundTrip(FndSimpleArray arr) throws Exception
   {
      FndRecord rec = new FndRecord("HOLDER");
      rec.add(arr);
      FndRecord parsed = new FndRecord("HOLDER");
      FndBufferUtil.parseRecord(FndBufferUtil.formatRecord(rec), parsed);
      return (FndSimpleArray)parsed.getAttribute(arr.getName());
   }

   @Test
   public void valuesRoundTrip() throws Exception
   {
      FndSimpleArray longs = new FndSimpleArray("L", FndSimpleArray.LONG);
      // Long.MIN_VALUE checks the far negative end of the long range as well as zero.
      longs.setLongArray(new long[] {Long.MIN_VALUE, 0, 7});
      assertArrayEquals(new long[] {Long.MIN_VALUE, 0, 7}, roundTrip(longs).getLongArray());

      FndSimpleArray doubles = new FndSimpleArray("N", FndSimpleArray.DOUBLE);
      doubles.setDoubleArray(new double[] {-1.5, 1e300});
      // A delta of 0 demands exact equality, so 1e300 must come back without any rounding.
      assertArrayEquals(new double[] {-1.5, 1e300}, roundTrip(doubles).getDoubleArray(), 0);

      FndSimpleArray strings = new FndSimpleArray("S", FndSimpleArray.STRING);
      // The three elements cover a non-ASCII letter, a null element and an empty string.
      strings.setStringArray(new String[] {"x \u00e9", null, ""});
      String[] s = roundTrip(strings).getStringArray();
      assertEquals("x \u00e9", s[0]);
      // The empty string may come back as either null or empty, so both are accepted for the third
      // element; the null element must stay null.
      assertTrue(s[1] == null && (s[2] == null || s[2].isEmpty()));

      FndSimpleArray dates = new FndSimpleArray("D", FndSimpleArray.DATE);
      // Parsing with the context's own timestamp format gives a date the array formats can
      // express; the value is a leap day with whole seconds.
      Date d = FndContext.getCurrentTimestampFormat().parse("2020-02-29-13.14.15");
      dates.setDateArray(new Date[] {d, null});
      assertArrayEquals(new Date[] {d, null}, roundTrip(dates).getDateArray());

      FndSimpleArray binaries = new FndSimpleArray("R", FndSimpleArray.BINARY);
      // Zero, 0xff and a control byte, plus a null element, must all survive.
      binaries.setBinaryArray(new byte[][] {{0, 0x1b, (byte)0xff}, null});
      assertArrayEquals(new byte[][] {{0, 0x1b, (byte)0xff}, null}, roundTrip(binaries).getBinaryArray());

      FndSimpleArray booleans = new FndSimpleArray("B", FndSimpleArray.BOOLEAN);
      booleans.setBooleanArray(new boolean[] {true, false});
      assertTrue(Arrays.equals(new boolean[] {true, false}, roundTrip(booleans).getBooleanArray()));
   }

   @Test
   public void illegalElementValueNamesRecordAndAttribute() throws Exception
   {
      // The array has to sit in a record so the error text can name it as HOLDER.SD. Without the
      // record, the expected message would not match.
      FndRecord rec = new FndRecord("HOLDER");
      FndSimpleArray arr = new FndSimpleArray("SD", FndSimpleArray.LONG);
      rec.add(arr);
      try
      {
         // A LONG destination sized to 1 makes index 0 valid, so the failure comes from parsing
         // "x" and not from the index.
         FndSimpleArrayParser.DestArray dest = arr.createDestArray("LONG");
         dest.setSize(1);
         dest.parseValue(0, "x");
         // Reached only if parseValue accepts "x", which fails the test.
         fail("no ParseException");
      }
      catch (ParseException e)
      {
         assertEquals("Illegal value [x] for LONG element in attribute HOLDER.SD", e.getMessage());
      }
   }
}
