package ifs.fnd.buffer;

/**
 * Thrown when data does not follow the buffer format. It is not an IOException: an I/O failure
 * and malformed data are reported apart.
 */
public class BufferFormatException extends Exception
{
   private static final long serialVersionUID = 1L;

   public BufferFormatException(String message)
   {
      super(message);
   }

   /**
    * Thrown when the data ends before the buffer does, e.g. when only the first part of a
    * formatted buffer is parsed.
    */
   public static class EndOfStreamException extends BufferFormatException
   {
      private static final long serialVersionUID = 1L;

      public EndOfStreamException(String message)
      {
         super(message);
      }
   }
}
