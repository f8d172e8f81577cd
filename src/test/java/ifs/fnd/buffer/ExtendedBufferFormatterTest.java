/*
 * Checks the extended buffer format. Formatting and re-parsing a nested buffer with typed,
 * status-flagged, null and empty-array items must give identical bytes and listing text. Cut-off
 * data must raise the end-of-stream exception, while trailing or badly prefixed data raises the
 * plain format exception. A raw binary value must be read back as Base64 text.
 */
package ifs.fnd.buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class ExtendedBufferFormatterTest
{
   private static Buffer sample()
   {
      Buffer lines = new StandardBuffer();
      lines.addItem(new Item("NO", "I", "Q", "1"));
      // The value mixes control characters that also occur in the encoded data with an accented
      // letter and a surrogate pair, so the round trip covers both.
      lines.addItem(new Item("NOTE", "LPT", "*", "a\u001bb\u0015c \u00e9\ud83d\ude00"));
      lines.addItem(new Item("EMPTY", "T", null, null));
      Buffer buf = new StandardBuffer();
      buf.addItem("METHOD", "SecurityQuery");
      buf.addItem("DATA", lines);
      // The cast to Object selects the overload that takes an Object value; the listing below
      // shows LIST as an empty ARRAY.
      buf.addItem(new Item("LIST", "ARRAY", "*", (Object)new StandardBuffer()));
      return buf;
   }

   @Test
   public void formatAndParseGiveTheSameBuffer() throws Exception
   {
      ExtendedBufferFormatter fmt = new ExtendedBufferFormatter();
      byte[] data = fmt.format(sample());
      Buffer parsed = new StandardBuffer();
      fmt.parse(data, parsed);
      // Equal re-formatted bytes show that parsing lost nothing the formatter writes.
      assertArrayEquals(data, fmt.format(parsed));
      assertEquals(Buffers.listToString(sample()), Buffers.listToString(parsed));
      assertEquals("METHOD = SecurityQuery\nDATA:\n   NO/Q (I) = 1\n   NOTE/* (LPT) = a\u001bb\u0015c \u00e9\ud83d\ude00"
                   + "\n   EMPTY (T) = Null\nLIST/* (ARRAY):", Buffers.listToString(parsed));
   }

   @Test
   public void truncatedDataGivesEndOfStream() throws Exception
   {
      ExtendedBufferFormatter fmt = new ExtendedBufferFormatter();
      byte[] data = fmt.format(sample());
      // Cut inside the length-prefixed value and right after a marker.
      for (int len : new int[] {data.length - 1, 30, 1})
      {
         try
         {
            fmt.parse(Arrays.copyOf(data, len), new StandardBuffer());
            // Reached only if parse accepted the cut data; any exception other than the
            // end-of-stream subclass escapes the catch and fails the test.
            fail("parsed " + len + " bytes");
         }
         catch (BufferFormatException.EndOfStreamException e)
         {
            // expected
         }
      }
   }

   @Test
   public void malformedDataGivesBufferFormatException() throws Exception
   {
      // Data after the end of the buffer, and a length prefix that is not one.
      for (String data : new String[] {"\u001b\u0018A\u0015x\u001ajunk", "\u001b\u0018A\u0017LPT\u0015x\u001a\u001a"})
      {
         try
         {
            new ExtendedBufferFormatter().parse(data.getBytes(StandardCharsets.UTF_8), new StandardBuffer());
            fail(data);
         }
         catch (BufferFormatException e)
         {
            // Exact class check: the end-of-stream subclass would pass the catch but must not be
            // thrown for these inputs.
            assertEquals(BufferFormatException.class, e.getClass());
         }
      }
   }

   @Test
   public void rawBinaryValueIsReadAsBase64() throws Exception
   {
      byte[] data = {0x1b, 0x18, 'P', 0x17, 'R', '.', 'B', '6', '4', 0x15, '!', 0, 0, 0, 3, 0x1a, 0x1b, 0x15, 0x1a};
      Buffer buf = new StandardBuffer();
      new ExtendedBufferFormatter().parse(data, buf);
      // The binary value after the length prefix is listed as Base64 text, and the declared type
      // R.B64 is kept.
      assertEquals("P (R.B64) = GhsV", Buffers.listToString(buf));
   }
}
