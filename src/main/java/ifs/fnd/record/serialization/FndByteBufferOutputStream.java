package ifs.fnd.record.serialization;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 An OutputStream implementation which write data to a chain of byte buffers (chunks).

 The class is similar to ByteArrayOutputStream, but there is an important difference:

 <ul>
 <li>FndByteBufferOutputStream never expands existing byte buffers, it simply creates new ones,
 so already written data is not copied when the stream grows.</li>
 </ul>

 @see FndBufferedOutputStream
*/

public class FndByteBufferOutputStream extends OutputStream
{
   /**
    * Each new chunk is about 20% of all bytes written so far. Chunk sizes therefore grow with the
    * data, and the number of chunks stays small.
    */
   private static float unusedMemoryFactor = 0.2f;

   /**
    * Chunks are linked newest first. Only firstChunk can be partly used (firstSize bytes); every
    * older chunk is full.
    */
   private Chunk firstChunk;
   private int firstSize;
   private int totalSize;
   private int unusedSize;

   private static class Chunk
   {
      private byte[] data;
      private Chunk next;

      Chunk( int size, Chunk next )
      {
         data = new byte[ size ];
         this.next = next;
      }

      Chunk( byte[] data )
      {
         this.data = data;
      }
   }

   /**
    Constructor specifying how much of the data buffer initially
    allocated to the stream.

    @param initialSize How much of the data buffer is initially allocated to the stream (at least 16 bytes).
   */
   public FndByteBufferOutputStream( int initialSize )
   {
      // Sizes below 16 are raised to 16, so the first chunk is never empty.
      initialSize = Math.max( initialSize, 16 );
      firstChunk = new Chunk( initialSize, null );
   }

   /**
    The default constructor allocates an initial buffer of 128 bytes
   */
   public FndByteBufferOutputStream()
   {
      this( 128 );
   }

   /**
    Writes a single byte to the underlying chunk.

    @param b The byte to be written.
   */
   public void write( int b )
   {
      // Example: with 16 bytes in a 16-byte chunk, the 17th byte gets a new chunk of 4 bytes (0.2
      // * 17 rounds down to 3, which is raised to the minimum of 4).
      if ( firstSize >= firstChunk.data.length )
      {
         int chunkSize = nextChunkSize( 1 );
         firstChunk = new Chunk( chunkSize, firstChunk );
         firstSize = 0;
      }
      firstChunk.data[ firstSize++ ] = (byte)b;
      totalSize++;
   }

   /**
    Writes a number of bytes to the underlying chunk(s).
    If the current chunk cannot hold the whole length bytes to be written,
    a new chunk is allocated.

    @param b The byte buffer to be written.
    @param off The start offset in the specified byte array.
    @param len The number of bytes to write.
    @throws NullPointerException if b is null.
    @throws IndexOutOfBoundsException if off or len is negative, or off + len is greater than the length of the array b.
   */
   public void write( byte b[], int off, int len )
   {
      if ( b == null )
      {
         throw new NullPointerException();
      }
      else if ( off < 0 || off > b.length || len < 0 ||
                off + len > b.length || off + len < 0 )
      {
         throw new IndexOutOfBoundsException();
      }
      else if ( len == 0 )
      {
         return;
      }
      if ( ( firstSize + len ) <= firstChunk.data.length )
      {
         System.arraycopy( b, off, firstChunk.data, firstSize, len );
         firstSize += len;
         totalSize += len;
      }
      else
      {
         // There is not enough space in the current chunk,
         // fill in the current chunk, then create a new chunk
         // to hold the rest.

         int count = firstChunk.data.length - firstSize;
         // Whatever fits goes into the current chunk. The rest goes into one new chunk sized to
         // hold it, so a single write never needs more than two chunks.
         System.arraycopy( b, off, firstChunk.data, firstSize, count );
         off += count;
         count = len - count;
         int chunkSize = nextChunkSize( count );
         firstChunk = new Chunk( chunkSize, firstChunk );
         System.arraycopy( b, off, firstChunk.data, 0, count );
         firstSize = count;
         totalSize += len;
      }
   }

   /**
    Returns the number of bytes written to the buffer array.
   */
   public int size()
   {
      return totalSize;
   }

   /**
    Returns the unused space of the last chunk, as recorded by the most recent call to getBytes.
   */
   public int unusedSize()
   {
      return unusedSize;
   }

   /**
    Returns the written bytes as one array of Java bytes.
    The returned buffer contains only the used byte count (see size method).
    Afterwards the returned array is the only chunk held by this stream.
   */
   public byte[] getBytes()
   {
      // Measured before merging. Afterwards the merged chunk is exactly full, so the next write
      // allocates a new chunk.
      unusedSize = firstChunk.data.length - firstSize;
      byte[] data = new byte[ totalSize ];
      // Copies from the end backwards because the chain runs newest to oldest. On an empty stream
      // this returns an empty array.
      int offset = totalSize;
      // chunks are linked from the newest to the oldest
      for ( Chunk c = firstChunk; c != null; c = c.next )
      {
         int count = ( ( c == firstChunk ) ? firstSize : c.data.length );
         offset -= count;
         System.arraycopy( c.data, 0, data, offset, count );
         // Drops each old array so the memory can be reclaimed. From here on the stream holds only
         // the merged copy.
         c.data = null;
      }
      firstChunk = new Chunk( data );
      firstSize = totalSize;
      return data;
   }

   /**
    Writes the written data onto the specified OutputStream.
    @param out The OutputStream
   */
   public void writeTo( OutputStream out )
         throws IOException
   {
      ArrayList<Chunk> arr = new ArrayList<Chunk>();
      for ( Chunk c = firstChunk; c != null; c = c.next )
         arr.add( c );
      // Reversed so that the oldest data is written first. The chunks are left untouched, so
      // writeTo can be called again.
      Collections.reverse( arr );

      for ( Chunk cc : arr )
      {
         int count = ( ( cc == firstChunk ) ? firstSize : cc.data.length );
         out.write( cc.data, 0, count );
      }
   }

   private int nextChunkSize( int count )
   {
      // Example: totalSize 1000 and count 10 give 202, which rounds up to 204.
      int size = (int)( unusedMemoryFactor * ( totalSize + count ) );

      // size must be at least 4 bytes
      //
      if ( size < 4 )
         size = 4;

      // but size must be large enough to hold the pending bytes
      //
      if ( size < count )
         size = count;

      // round up to a multiple of 4
      //
      int d = size & 0x00000003;
      if ( d > 0 )
         size += ( 4 - d );

      return size;
   }

   /**
    Test method writing a buffer repeatedly to a FndByteBufferOutputStream.

         The main method accepts 3 command line arguments:
          1. The initial size of the byte output stream.
          2. The length of a buffer that will be written to the output stream.
          3. How many times the buffer is written to the stream.

    @param arg Command line arguments
   */
   public static void main( String arg[] )
         throws Exception
   {
      // All three arguments are required; a missing or non-numeric one throws before anything is
      // written.
      int initial = Integer.parseInt( arg[ 0 ] );
      int len = Integer.parseInt( arg[ 1 ] );
      int count = Integer.parseInt( arg[ 2 ] );

      byte[] data = new byte[ len ];

      try ( FndByteBufferOutputStream buf = new FndByteBufferOutputStream( initial ) )
      {
         for ( int i = 0; i < count; i++ )
            buf.write( data );
      }
   }
}
