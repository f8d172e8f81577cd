/*
 * Reads a UTF-8 byte array as alternating delimiter bytes and tokens, with each get call advancing
 * the single read position pos. Plain tokens run up to the next delimiter without consuming it, so
 * callers alternate getDelimiter and getToken. Binary tokens come either as an indicator byte, a
 * 4-byte big-endian length and raw bytes, or as BASE64 text. getLPStringToken reads a UTF-8 string
 * after a length prefix, and running out of data raises ParseException.
 */
package ifs.fnd.record.serialization;

import ifs.fnd.base.ParseException;
import ifs.fnd.buffer.BufferUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

// TokenReader reading tokens from a UTF-8 encoded byte array
//
public final class FndByteArrayTokenReader extends FndTokenReader
{
   private byte[] buf;
   /**
    * pos is the index of the next unread byte; len is fixed to buf.length when the reader is
    * built.
    */
   private int pos, len;

   public FndByteArrayTokenReader( byte[] buf )
   {
      this.buf = buf;
      this.len = buf.length;
      this.pos = 0;
   }

   public char getDelimiter() throws ParseException
   {
      if ( pos >= len )
         throw new ParseException( "EOSDELIM: Expecting delimiter but found end-of-stream" );

      // The byte is consumed even when it turns out not to be a delimiter and NODELIM is thrown.
      byte ch = buf[ pos++ ];
      if ( isDelimiter( ch ) )
         return (char)ch;
      else
         throw new ParseException( "NODELIM: Expecting delimiter but found character code " + ch );
   }

   public String getToken() throws ParseException
   {
      // The token excludes the delimiter and pos stops on it, so the next getDelimiter returns it;
      // when pos already sits on a delimiter an empty token results.
      for ( int i = pos; i < len; i++ )
      {
         if ( isDelimiter( buf[ i ] ) )
         {
            try
            {
               String token = new String( buf, pos, i - pos, "UTF-8" );
               pos = i;
               return token;
            }
            catch ( UnsupportedEncodingException e )
            {
               // Shall never come here, because UTF-8 is a very standard supported encoding
               //
               throw new ParseException( e, e.toString() );
            }
         }
      }
      throw new ParseException( "EOSTOKEN: Expecting token but found end-of-stream" );
   }

   public byte[] getBinaryToken() throws ParseException
   {
      if ( pos >= len )
         throw new ParseException( "EOSBINTOKEN: Expecting binary token but found end-of-stream" );

      // Any byte other than the indicator means the token is BASE64 text ending at the next
      // delimiter.
      if ( buf[ pos ] == FndSerializeConstants.BINARY_INDICATOR )
      {
         pos++;

         final int tokenLen = getBinaryLengthPrefix();

         // Checking the remaining bytes first turns an oversized length into EOSBINDATA instead of
         // an array index error.
         if ( ( ( len - pos ) < tokenLen ) )
            throw new ParseException( "EOSBINDATA: Expecting length prefixed token data but found end-of-stream" );

         byte[] tokenBytes = new byte[ tokenLen ];

         System.arraycopy( buf, pos, tokenBytes, 0, tokenLen );

         pos += tokenLen;

         return tokenBytes;
      }
      else
      {
         try
         {
            final String encData = getToken();
            return FndUtil.fromBase64Text( encData );
         }
         catch ( IOException ex )
         {
            throw new ParseException( ex, "BASE64ERROR: Error while decoding BASE64 data: &1", ex.getMessage() );
         }
      }
   }

   public String getLPStringToken() throws ParseException
   {
      if ( pos >= len )
         throw new ParseException( "EOSBINTOKEN: Expecting binary token but found end-of-stream" );

      try
      {
         final int tokenLen = getStringLengthPrefix();

         if ( ( ( len - pos ) < tokenLen ) )
            throw new ParseException( "EOSLPSTRDATA: Expecting length prefixed token data but found end-of-stream" );

         // tokenLen counts bytes, not characters, so the decoded string may be shorter than
         // tokenLen.
         String token = new String( buf, pos, tokenLen, "UTF-8" );

         pos += tokenLen;

         return token;
      }
      catch ( UnsupportedEncodingException ex )
      {
         throw new ParseException( ex, ex.getMessage() );
      }
   }

   private int getStringLengthPrefix()
   {
      int prefixVal = BufferUtil.readLengthPrefix( buf, pos );
      // pos skips the prefix itself, whose byte size BufferUtil derives from the length value
      // read.
      pos += BufferUtil.getPrefixSize( prefixVal );
      return prefixVal;
   }

   private int getBinaryLengthPrefix()
      throws ParseException
   {
      if ( ( len - pos ) < 4 )
         throw new ParseException( "EOSLPLEN: Expecting length prefixed token length but found end-of-stream" );

      int retVal = toInt( buf, pos );
      pos += 4;
      return retVal;
   }

   private boolean isDelimiter( byte ch )
   {
      // Bytes 14 to 28 are delimiters; UTF-8 bytes of multi-byte characters are 0x80 or above,
      // negative as Java bytes, and so always count as token content.
      switch ( ch )
      {
         case '\016':
         case '\017':
         case '\020':
         case '\021':
         case '\022':
         case '\023':
         case '\024':
         case '\025':
         case '\026':
         case '\027':
         case '\030':
         case '\031':
         case '\032':
         case '\033':
         case '\034':
            return true;
         default:
            return false;
      }
   }

   // big-endian 4 byte integer
   //
   private static int toInt( byte[] b, int index )
   {
      // Masking with 0xFF stops sign extension; for example bytes 00 00 01 02 give 1*256+2 = 258.
      return ( ( ( b[ index + 0 ] & 0xFF ) << 24 ) +
               ( ( b[ index + 1 ] & 0xFF ) << 16 ) +
               ( ( b[ index + 2 ] & 0xFF ) << 8 ) +
               ( b[ index + 3 ] & 0xFF ) );
   }
}
