/*
 * Makes ten writes of a 7-byte block followed by one single byte into an FndByteBufferOutputStream
 * created with 16, which is 80 bytes in all. The same writes go to a ByteArrayOutputStream, and
 * both writeTo and getBytes must give the same bytes in the same order.
 */
package ifs.fnd.record.serialization;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class FndByteBufferOutputStreamTest {

   @Test
   public void repeatedWritesAcrossChunksKeepTheirBytesInOrder() throws Exception {
      ByteArrayOutputStream expected = new ByteArrayOutputStream();
      FndByteBufferOutputStream buf = new FndByteBufferOutputStream(16);
      for (int i = 0; i < 10; i++) {
         byte[] data = {(byte) i, 1, 2, 3, 4, 5, 6};
         buf.write(data);
         // The int overload stores one byte; 100 + i runs from 100 to 109, inside the signed byte
         // range.
         buf.write(100 + i);
         expected.write(data);
         expected.write(100 + i);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      buf.writeTo(out);
      assertArrayEquals(expected.toByteArray(), out.toByteArray());
      assertArrayEquals(expected.toByteArray(), buf.getBytes());
   }
}
