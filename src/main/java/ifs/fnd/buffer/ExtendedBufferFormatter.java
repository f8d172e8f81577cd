package ifs.fnd.buffer;

import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.record.serialization.FndSerializeConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Formats a Buffer to the buffer format that FndTokenWriter writes and FndByteArrayTokenReader
 * reads, and parses that format into a Buffer. Besides plain text tokens it handles the extended
 * value forms: length-prefixed text (types "LPT" and "LPA", see BufferUtil) and raw binary values
 * ('!', a 4-byte big-endian length and the bytes) of the binary types ("R.B64", "R.SA").
 *
 * <pre>
 * buffer := BEGIN item* END
 * item   := [NAME name] [TYPE type] [STATUS status] (VALUE value | NULL_VALUE | BEGIN item* END)
 * </pre>
 * A parsed item may also hold the record markers ACTION, IDENTITY, INVALID_VALUE and
 * CHANGED_VALUE, whose tokens are skipped; NO_VALUE and UNCHANGED_VALUE give a null value and a
 * COUNT gives the count as value. So any record written by FndBufferUtil can be parsed.
 * A raw binary value is kept as its Base64 text, which the record readers also accept.
 */
public class ExtendedBufferFormatter
{
   private byte[] data;
   private int pos;

   /**
    * Creates a formatter.
    */
   public ExtendedBufferFormatter()
   {
   }

   /**
    * Formats the buffer. Text values are written as they are: a text value holding a marker
    * character must have type "LPT" or "LPA" to be parsed back.
    */
   public byte[] format(Buffer buffer) throws IOException
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      Writer out = new OutputStreamWriter(bytes, StandardCharsets.UTF_8);
      formatBuffer(buffer, out);
      out.flush();
      return bytes.toByteArray();
   }

   private void formatBuffer(Buffer buffer, Writer out) throws IOException
   {
      out.write(FndSerializeConstants.BEGIN_BUFFER_MARKER);
      BufferIterator itr = buffer.iterator();
      while (itr.hasNext())
      {
         Item item = itr.next();
         formatToken(FndSerializeConstants.NAME_MARKER, item.getName(), out);
         formatToken(FndSerializeConstants.TYPE_MARKER, item.getType(), out);
         formatToken(FndSerializeConstants.STATUS_MARKER, item.getStatus(), out);
         Buffer sub = item.getBuffer();
         String value = item.getString();
         if (sub != null)
            formatBuffer(sub, out);
         else if (value == null)
            out.write(FndSerializeConstants.NULL_VALUE_MARKER);
         else
         {
            out.write(FndSerializeConstants.VALUE_MARKER);
            if (isLengthPrefixed(item.getType()))
               BufferUtil.writeLengthPrefix(out, UTF8ByteCounter.count(value, UTF8ByteCounter.Type.STRING_TO_UTF8));
            out.write(value);
         }
      }
      out.write(FndSerializeConstants.END_BUFFER_MARKER);
   }

   private static void formatToken(char marker, String token, Writer out) throws IOException
   {
      if (token != null)
      {
         out.write(marker);
         out.write(token);
      }
   }

   /**
    * Parses one buffer into the given one, whose items are kept. The data must start with
    * BEGIN and end with the matching END.
    * @throws BufferFormatException.EndOfStreamException if the data ends before the buffer
    * @throws BufferFormatException if the data does not follow the buffer format
    * @throws IOException if a text is not valid UTF-8
    */
   public void parse(byte[] data, Buffer into) throws BufferFormatException, IOException
   {
      this.data = data;
      this.pos = 0;
      char marker = nextMarker();
      if (marker != FndSerializeConstants.BEGIN_BUFFER_MARKER)
         throw unexpected(marker);
      parseItems(into);
      if (pos < data.length)
         throw new BufferFormatException("Unexpected data after the end of the buffer at position " + pos);
   }

   private void parseItems(Buffer buffer) throws BufferFormatException, IOException
   {
      for (char marker = nextMarker(); marker != FndSerializeConstants.END_BUFFER_MARKER; marker = nextMarker())
         buffer.addItem(parseItem(marker));
   }

   private Item parseItem(char marker) throws BufferFormatException, IOException
   {
      String name = null;
      String type = null;
      String status = null;
      while (true)
      {
         switch (marker)
         {
            case FndSerializeConstants.NAME_MARKER:
               name = getToken();
               break;
            case FndSerializeConstants.TYPE_MARKER:
               type = getToken();
               break;
            case FndSerializeConstants.STATUS_MARKER:
               status = getToken();
               break;
            case FndSerializeConstants.ACTION_MARKER:
            case FndSerializeConstants.IDENTITY_MARKER:
            case FndSerializeConstants.INVALID_VALUE_MARKER:
               getToken();
               break;
            case FndSerializeConstants.CHANGED_VALUE_MARKER:
               break;
            case FndSerializeConstants.VALUE_MARKER:
               return new Item(name, type, status, getValue(type));
            case FndSerializeConstants.COUNT_MARKER:
               return new Item(name, type, status, getToken());
            case FndSerializeConstants.NULL_VALUE_MARKER:
            case FndSerializeConstants.NO_VALUE_MARKER:
            case FndSerializeConstants.UNCHANGED_VALUE_MARKER:
               return new Item(name, type, status, null);
            case FndSerializeConstants.BEGIN_BUFFER_MARKER:
               Buffer sub = new StandardBuffer();
               parseItems(sub);
               return new Item(name, type, status, (Object)sub);
            default:
               throw unexpected(marker);
         }
         marker = nextMarker();
      }
   }

   private String getValue(String type) throws BufferFormatException, IOException
   {
      if (isLengthPrefixed(type))
      {
         int length = getLengthPrefix();
         if (data.length - pos < length)
            throw endOfStream("length prefixed text");
         String value = decode(pos, length);
         pos += length;
         return value;
      }
      if (type != null && type.startsWith("R.") && pos < data.length && data[pos] == FndSerializeConstants.BINARY_INDICATOR)
      {
         if (data.length - pos < 5)
            throw endOfStream("binary length");
         int length = ((data[pos + 1] & 0xFF) << 24) + ((data[pos + 2] & 0xFF) << 16)
                      + ((data[pos + 3] & 0xFF) << 8) + (data[pos + 4] & 0xFF);
         pos += 5;
         if (data.length - pos < length)
            throw endOfStream("binary data");
         ByteBuffer bytes = ByteBuffer.wrap(data, pos, length);
         pos += length;
         return StandardCharsets.ISO_8859_1.decode(Base64.getEncoder().encode(bytes)).toString();
      }
      return getToken();
   }

   private int getLengthPrefix() throws BufferFormatException
   {
      if (pos >= data.length)
         throw endOfStream("length prefix");
      int digits = data[pos] - '0';
      if (digits >= 1 && digits <= 10 && pos + digits >= data.length)
         throw endOfStream("length prefix");
      try
      {
         int length = BufferUtil.readLengthPrefix(data, pos);
         pos += BufferUtil.getPrefixSize(length);
         return length;
      }
      catch (IfsRuntimeException e)
      {
         throw new BufferFormatException(e.getMessage());
      }
   }

   private char nextMarker() throws BufferFormatException
   {
      if (pos >= data.length)
         throw endOfStream("marker");
      byte b = data[pos];
      if (!isMarker(b))
         throw unexpected((char)b);
      pos++;
      return (char)b;
   }

   /**
    * Returns the text up to the next marker, which is left in place.
    */
   private String getToken() throws BufferFormatException, IOException
   {
      for (int i = pos; i < data.length; i++)
      {
         if (isMarker(data[i]))
         {
            String token = decode(pos, i - pos);
            pos = i;
            return token;
         }
      }
      throw endOfStream("token");
   }

   private String decode(int offset, int length) throws IOException
   {
      return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data, offset, length)).toString();
   }

   private static boolean isMarker(byte b)
   {
      return b >= FndSerializeConstants.IDENTITY_MARKER && b <= FndSerializeConstants.ACTION_MARKER;
   }

   private static boolean isLengthPrefixed(String type)
   {
      return "LPT".equals(type) || "LPA".equals(type);
   }

   private BufferFormatException unexpected(char marker)
   {
      return new BufferFormatException("Unexpected character code " + (int)marker + " at position " + pos);
   }

   private BufferFormatException endOfStream(String expected)
   {
      return new BufferFormatException.EndOfStreamException("Expecting " + expected + " but found end-of-stream at position " + pos);
   }
}
