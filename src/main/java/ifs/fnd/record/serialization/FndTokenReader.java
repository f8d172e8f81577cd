package ifs.fnd.record.serialization;

import ifs.fnd.base.ParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * Reads a stream of single-character markers and the text tokens between them. When getToken stops
 * at a marker, the marker is kept in delimiter so that the next getDelimiter returns it without
 * reading input.
 */
public class FndTokenReader
{

   /**
    * Char 0 is not a marker, so it can stand for "no pending delimiter".
    */
   private final static char NULL_CHAR = (char)0;

   private Reader          input;
 
   /** The buffer contains the token as it is constructed */
   private char            buffer[];
 
   /** The length of the token in the buffer. */
   private int             count;
 
   /**
    * Special variable holds the last encountered delimiter. It should be one of the
    * special delimiter characters.
    */
   private char            delimiter;

   /**
    * This leaves input and buffer null, so getDelimiter and getToken cannot be used on such an
    * instance as written.
    */
   FndTokenReader()
   {
   }
   
   /**
    * Creates a tokenizer based on the specified input.
    */
   public FndTokenReader(Reader input)
   {
      this.input = input;
      buffer     = new char[1024];
      count      = 0;
   }

   public FndTokenReader(String input)
   {
      this.input = new BufferedReader(new StringReader(input));
      buffer     = new char[1024];
      count      = 0;
   }

   
   /**
    * Get the latest value from the input. Only valid result is one of the
    * special delimiter characters.
    */
   public char getDelimiter() throws ParseException
   {
      if (delimiter == NULL_CHAR)
      {
         int c;
         try
         {
            c = input.read();
         }
         catch (IOException ex)
         {
            throw new ParseException(ex, ex.toString());
         }

         switch (c)
         {
         // End of stream where a marker is expected is an error, so a well-formed buffer ends with
         // the marker its caller matches last.
         case -1:  throw new ParseException("EOS: Expecting delimiter but found end-of-stream");

         case (int)FndSerializeConstants.ACTION_MARKER:
         case (int)FndSerializeConstants.BEGIN_BUFFER_MARKER:
         case (int)FndSerializeConstants.END_BUFFER_MARKER:
         case (int)FndSerializeConstants.HEAD_MARKER:
         case (int)FndSerializeConstants.NAME_MARKER:
         case (int)FndSerializeConstants.TYPE_MARKER:
         case (int)FndSerializeConstants.STATUS_MARKER:
         case (int)FndSerializeConstants.VALUE_MARKER:
         case (int)FndSerializeConstants.NULL_VALUE_MARKER:
         case (int)FndSerializeConstants.NO_VALUE_MARKER:
         case (int)FndSerializeConstants.INVALID_VALUE_MARKER:
         case (int)FndSerializeConstants.COUNT_MARKER:
         case (int)FndSerializeConstants.CHANGED_VALUE_MARKER:
         case (int)FndSerializeConstants.UNCHANGED_VALUE_MARKER:
         case (int)FndSerializeConstants.IDENTITY_MARKER:
            return (char)c;

         // Text found where a marker was expected.
         default:
            throw new ParseException("NODELIM: Expecting delimiter but found character code " + c);
         }
      }
      else
      {
         char d = delimiter;
         delimiter = NULL_CHAR;
         return d;
      }
   }

   /**
    * Fetch the next value. Token information is returned as a String holding
    * the token. Stops when the next special delimiter is encountered.
    */
   public String getToken() throws ParseException
   {
	  // Calling getToken twice without a getDelimiter in between fails, because the pending marker
	  // is still set.
	  if (delimiter != NULL_CHAR)
	     throw new ParseException("NOTOKEN: Expecting token but found delimiter code " + (int)delimiter);

      count = 0;

	  while (true)
      {
         int c;

         try
         {
            c = input.read();
         }
         catch (Exception e)
         {
            throw new ParseException(e, e.toString());
         }

         switch (c)
         {
         // At end of stream a non-empty token is returned, but an empty one is an error. Between
         // two markers, an empty token is returned as "".
         case -1: if (count == 0)
                     throw new ParseException("ENDSTR: Unexpected end of stream");
                  return new String(buffer, 0, count);

         case (int)FndSerializeConstants.ACTION_MARKER:
         case (int)FndSerializeConstants.BEGIN_BUFFER_MARKER:
         case (int)FndSerializeConstants.END_BUFFER_MARKER:
         case (int)FndSerializeConstants.HEAD_MARKER:
         case (int)FndSerializeConstants.NAME_MARKER:
         case (int)FndSerializeConstants.TYPE_MARKER:
         case (int)FndSerializeConstants.STATUS_MARKER:
         case (int)FndSerializeConstants.VALUE_MARKER:
         case (int)FndSerializeConstants.NULL_VALUE_MARKER:
         case (int)FndSerializeConstants.NO_VALUE_MARKER:
         case (int)FndSerializeConstants.INVALID_VALUE_MARKER:
         case (int)FndSerializeConstants.COUNT_MARKER:
         case (int)FndSerializeConstants.CHANGED_VALUE_MARKER:
         case (int)FndSerializeConstants.UNCHANGED_VALUE_MARKER:
         case (int)FndSerializeConstants.IDENTITY_MARKER:
            // The terminating marker is saved, not consumed; the caller's next getDelimiter
            // returns it.
            delimiter = (char) c;
            return new String(buffer, 0, count);

         default:
            // The buffer doubles when full, for example 1024 to 2048 to 4096 chars.
            if (count == buffer.length)
            {
               char[] newbuf = new char[2 * count];
               System.arraycopy(buffer, 0, newbuf, 0, count);
               buffer = newbuf;
            }
            buffer[count++] = (char) c;
         }
      }
   }

   /**
    * Checks that the next token in the stream is a delimiter marker. An exception
    * is thrown if the marker is not the expected one.
    */
   public void matchDelimiter(char ch) throws ParseException
   {
      char d = getDelimiter();
      if (d != ch)
	      throw new ParseException( "WRONGDELIM: Expecting delimiter code " + (int) ch + " but found code " + (int)d);
   }

   /**
    * Fetch the next value as a binary token. The binary token is represented as a byte
    * array. Stops when the next special delimiter is encountered.
    */
   public byte[] getBinaryToken() throws ParseException
   {
      // Always throws in this class.
      throw new ParseException("GETBINTOKEN: Method getBinaryToken is not implemented by class FndTokenReader.");
   }

   /**
    * Fetch the next value as a length prefixed String token.
    * The given token is represented as a String.
    * Stops when the next special delimiter is encountered.
    */
   public String getLPStringToken() throws ParseException
   {
      throw new ParseException("GETLPSTRTOKEN: Method getTextToken is not implemented by class FndTokenReader.");
   }
}
