/*
 * Writes the marker-delimited buffer format: markers and text tokens go through a character
 * Writer, while binary tokens go straight to the underlying byte stream. Only the int and
 * no-argument constructors build that byte stream, wrapped by a UTF-8 OutputStreamWriter, and
 * every byte-level method calls checkByteBuffer first, so an instance built around a caller's
 * Writer supports character output only. Each constructor reads the LPTEXT capability from the
 * current context, which turns string tokens into length-prefixed ones and string type markers
 * into LPA or LPT. Byte-level writes and getByteBuffer flush the character writer first, so
 * earlier text precedes later bytes.
 */
package ifs.fnd.record.serialization;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.ParseException;
import ifs.fnd.base.capability.ApplicationCapability;
import ifs.fnd.buffer.BufferUtil;
import ifs.fnd.buffer.UTF8ByteCounter;
import ifs.fnd.record.FndAttributeType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class FndTokenWriter
{
   private Writer out2;
   private FndByteBufferOutputStream out;
   /**
    * Number of characters passed to write(String) and write(char) only; length-prefixed strings,
    * Base64 and raw binary output are not counted, and a character outside the Basic Multilingual
    * Plane counts as two.
    */
   private int count;

   /**
    * Flag to indicate if Length prefixed values are allowed and used 
    */
   private boolean lengthPrefixSupported = false;

    /**
    * Creates a tokenizer based on the specified output.
    */
   public FndTokenWriter(Writer out)
   {
       // init reads the context capability in every constructor path, including the no-argument
       // one, which goes through this(1024).
       init();
       this.out2 = out;
   }

   public FndTokenWriter(int size) throws ParseException
   {
       init();
       out = new FndByteBufferOutputStream(size);
       try
       {
           out2 = new OutputStreamWriter(out, FndSerializeConstants.BUFFER_CHARSET);
       }
       catch (UnsupportedEncodingException e)
       {
           throw new ParseException(e, "CREATETOKENWRITTER:Cannot create FndTokenWriter: &1", e.getMessage());
       }
   }

   private void init() {
       lengthPrefixSupported = FndContext.getCurrentContext().getSupportedCapabilities()
               .contains(ApplicationCapability.LPTEXT);
   }

   public FndTokenWriter() throws ParseException
   {
      this(1024);
   }

    /**
     * With length prefixes enabled, the prefix carries the count UTF8ByteCounter computes for the
     * string's UTF-8 form rather than s.length(), followed by the raw string; otherwise the string
     * is written as a plain token that ends at the next marker.
     */
    public void writeStringToken(String s) throws ParseException {
        if (lengthPrefixSupported) {
            try {
                int byteCount = UTF8ByteCounter.count(s, UTF8ByteCounter.Type.STRING_TO_UTF8);
                BufferUtil.writeLengthPrefix(out2, byteCount);
                out2.write(s);
            }
            catch (IOException ex) {
                throw new ParseException(ex, ex.getMessage());
            }    
        }
        else {
            write(s);
        }
    }

    public void writeStringType(String type) throws ParseException {
        if (lengthPrefixSupported) {
            // Only the ALPHA and TEXT type markers can be rewritten; any other type raises
            // ParseException when length prefixes are enabled, while without them every type is
            // written unchanged.
            if (type.equals(FndAttributeType.ALPHA.getTypeMarker())) {
                write("LPA");
            }
            else if (type.equals(FndAttributeType.TEXT.getTypeMarker())) {
                write("LPT");
            }
            else {
                throw new ParseException("typeString should be \"T\" or \"A\"");
            }

        }
        else {
            write(type);
        }
    }

    /**
    * Write the given token to the writer. Token information should be a String representing the token.
    */
   public void write(String s) throws ParseException
   {
       try
       {
           out2.write(s);
           count += s.length();
       }
       catch (IOException e)
       {
           throw new ParseException(e, e.toString());
       }
   }

   /**
    * Writes the delimiter marker to the receiving writer
    */
   public void write(char marker) throws ParseException
   {
      try
      {
          out2.write(marker);
          count++;
      }
      catch (IOException e)
      {
          throw new ParseException(e, e.toString());
      }
   }

   public void writeBase64(byte b[]) throws ParseException
   {
      checkByteBuffer();
      ByteArrayInputStream in2 = new ByteArrayInputStream(b);
      try
      {
          // Characters still held by the OutputStreamWriter must reach out before the encoded
          // bytes, or the Base64 text would land ahead of earlier tokens.
          out2.flush();
          Base64 b64 = new Base64();
          b64.encode(in2, out);
      }
      catch (IOException ex)
      {
          throw new ParseException(ex, "BASE64ENCODE:IO error during BASE64 encoding: &1", ex.getMessage());
      }
   }

   /**
    * Write the binary token to the buffer using Base64 or as raw bytes preceded by the binary indicator and length
    */
   public void writeBinaryToken(byte b[]) throws ParseException
   {
      checkByteBuffer();
      try
      {
         // The context decides the form: Base64 text, or raw bytes as the '!' indicator followed
         // by a four-byte length and the data.
         if (FndContext.getCurrentContext().encodeBinaryValues()) {
            writeBase64(b);
         }
         else
         {
            // Same flush as in writeBase64: raw bytes bypass out2, so pending characters must go
            // first.
            out2.flush();
            out.write(FndSerializeConstants.BINARY_INDICATOR);
            writeInt(b.length, out);
            out.write(b);
         }
      }
      catch (IOException ex)
      {
         throw new ParseException(ex, "WRITEBINARY:IO error when writing binary data: &1", ex.getMessage());
      }
   }

   public String getBuffer() throws ParseException
   {
      try
      {
          return new String(getByteBuffer(), FndSerializeConstants.BUFFER_CHARSET);
      }
      catch (UnsupportedEncodingException e)
      {
          throw new ParseException(e, "STRBUFFERGET:Cannot create string form of buffer: &1", e.getMessage());
      }
   }

   public byte[] getByteBuffer() throws ParseException
   {
      checkByteBuffer();
      try
      {
          // Flushing makes out hold every character written so far before its bytes are returned.
          out2.flush();
      }
      catch (IOException ex)
      {
          throw new ParseException(ex, "BYTEBUFFERGET:IO error during fetching byte data: &1", ex.getMessage());
      }
      return out.getBytes();
   }

   /**
    * Returns the Count variable. The count variable is the number of characters written so far
    * by the write methods.
    */
   public int getCount()
   {
      return count;
   }

   public int countUnusedBytes() throws ParseException
   {
      checkByteBuffer();
      return out.unusedSize();
   }

   private void checkByteBuffer() throws ParseException
   {
      if (out == null)
         throw new ParseException("BYTEBUFNOTUSED: The byte buffer is not used by this instance of FndTokenWriter.");
   }
   
   // Writes the value as four bytes, most significant byte first
   private static void writeInt(int i, OutputStream out) throws IOException
   {
         // Big-endian order: a length of 300 is written as the bytes 0x00, 0x00, 0x01, 0x2C.
         out.write((i >>> 24) & 0xff);
         out.write((i >>> 16) & 0xff);
         out.write((i >>> 8) & 0xff);
         out.write(i & 0xff);
   }
}
