package ifs.fnd.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base64 encoder (standard alphabet, padded, no line breaks).
 * The output is plain ASCII, so it can be written as XML character content.
 */
public class Base64
{
   public Base64()
   {
   }

   /**
    * Reads all bytes from in and writes their Base64 text to out.
    * Neither stream is closed, so the caller can go on writing to out.
    */
   public void encode(InputStream in, OutputStream out) throws IOException
   {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      IoUtil.copy(in, data);
      out.write(java.util.Base64.getEncoder().encode(data.toByteArray()));
   }
}
