/*
 * Holds everything written in an in-memory byte buffer and passes it to the wrapped stream only
 * when commit or close is called, while rollback discards whatever is still pending. flush acts on
 * the intermediate buffer alone, so nothing reaches the target before a commit. close commits
 * first and then closes the target, and a second close throws IOException.
 */
package ifs.fnd.record.serialization;

import ifs.fnd.util.Str;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FndBufferedOutputStream extends OutputStream
{
   // The stream to where the data is ultimately destined
   //
   private OutputStream out;

   /**
    * Collects written bytes until commit moves them to out or rollback drops them.
    */
   private IntermediateOutputStream temp;

   private boolean closed = false;

   public FndBufferedOutputStream( OutputStream out )
   {
      this( out, -1 );
   }

   public FndBufferedOutputStream( OutputStream out,
                                   int maxSize )
   {
      this.out = out;
      this.temp = new IntermediateOutputStream( maxSize );
   }

   public void write( int b )
      throws IOException
   {
      temp.write( b );
   }

   public void write( byte[] b )
      throws IOException
   {
      temp.write( b );
   }

   public void write( byte[] b,
                      int off,
                      int len )
      throws IOException
   {
      temp.write( b, off, len );
   }

   public void flush()
      throws IOException
   {
      temp.flush();
   }

   public void close()
      throws IOException
   {
      // closed is set only after commit and out.close both succeed, so if either throws the flag
      // stays false.
      if ( closed )
         throw new IOException( "The stream has already been closed" );

      commit();

      out.close();

      closed = true;
   }

   public boolean isClosed()
   {
      return closed;
   }

   public void commit()
      throws IOException
   {
      temp.flushToStream( out );
   }

   public void rollback()
   {
      temp.reset();
   }

   @Override
   public String toString()
   {
      // Shows only the pending bytes, not those already committed.
      return Str.bytesToString( temp.toByteArray() );
   }

   private static class IntermediateOutputStream extends ByteArrayOutputStream
   {
      private IntermediateOutputStream( int maxSize )
      {
         // maxSize is currently not used
      }

      private void flushToStream( OutputStream os )
         throws IOException
      {
         byte[] data = this.toByteArray();
         os.write( data );
         os.flush();

         // Reset after the copy so a later commit does not send the same bytes a second time.
         reset();
      }
   }
}
