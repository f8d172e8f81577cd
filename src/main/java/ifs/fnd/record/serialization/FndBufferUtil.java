package ifs.fnd.record.serialization;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.ParseException;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.internal.FndRecordInternals;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndArray;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.FndRecordMeta;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * All buffers produced and consumed here are UTF-8. A null record is skipped, but the data is
 * still read.
 */
public final class FndBufferUtil
{
   // static methods only -> private constructor
   //
   private FndBufferUtil()
   {
   }

   // convert a byte array to a String
   //
   public static String toString( byte[] data )
      throws ParseException
   {
      try
      {
         return new String( data, "UTF-8" );
      }
      catch ( UnsupportedEncodingException e )
      {
         // shouldn't normally occur since UTF-8 always supported
         //
         throw new ParseException( e, e.toString() );
      }
   }

   // convert a String to a byte array
   //
   public static byte[] toByteArray( String str )
      throws ParseException
   {
      try
      {
         // A null string becomes an empty array, so the String overloads below accept null data.
         return ( str != null )?str.getBytes( "UTF-8" ):new byte[0];
      }
      catch ( UnsupportedEncodingException e )
      {
         // shouldn't normally occur since UTF-8 always supported
         //
         throw new ParseException( e, e.toString() );
      }
   }

   /**
    Parses the given String data in UTF-8 and populates the given record.
    Nothing is parsed into a null record.

    @param data The data string in UTF-8.
    @param record The record object which will be populated with the parsed data.
    @throws ParseException If there is an error during parsing.
   */
   public static void parseRecord( String data,
                                   FndRecordSerialization record )
      throws ParseException
   {
      parseRecord( toByteArray( data ), record );
   }

   /**
    Parses the given data in UTF-8 and populates the given record.
    Nothing is parsed into a null record.

    @param data The data buffer in UTF-8.
    @param record The record object which will be populated with the parsed data.
    @throws ParseException If there is an error during parsing.
   */
   public static void parseRecord( byte[] data,
                                   FndRecordSerialization record )
      throws ParseException
   {
      // The reader is created before the record null check, so a null byte array fails even when
      // record is null.
      FndTokenReader in = createTokenReader( data );
      if ( record != null )
         record.parse( in );
   }

   /**
    Parses a String data in UTF-8 and populates two record objects, one for
    input and one for output.

    @param data The UTF-8 data which will be populated to the record objects.
    @param inRecord The In record object.
    @param outRecord The Out record object.
    @throws ParseException If there is an error during parsing.
    @see #parseRecord
   */
   public static void parseRecord( String data,
                                   FndRecordSerialization inRecord,
                                   FndRecordSerialization outRecord )
      throws ParseException
   {
      parseRecord( toByteArray( data ), inRecord, outRecord );
   }

   /**
    Parses a data buffer in UTF-8 and populates two record objects, one for input and one for output.

    @param data The UTF-8 data which will be populated to the record objects.
    @param inRecord The In record object.
    @param outRecord The Out record object.
    @throws ParseException If there is an error during parsing.
    @see #parseRecord
   */
   public static void parseRecord( byte[] data,
                                   FndRecordSerialization inRecord,
                                   FndRecordSerialization outRecord )
      throws ParseException
   {
      // Accepted framing: an optional '\031', then '\033', an optional '\030' followed by a name
      // token that is discarded, then '\033'. Only after that second '\033' are both records
      // parsed. Any other sequence parses nothing and raises no error.
      FndTokenReader input = createTokenReader( data );
      char ch = input.getDelimiter();
      if ( ch == '\031' )
         ch = input.getDelimiter();
      if ( ch == '\033' )
         ch = input.getDelimiter();
      if ( ch == '\030' )
      {
         // name
         //
         input.getToken();
         ch = input.getDelimiter();
      }
      if ( ch == '\033' )
      {
         // Order matters: the in record is read before the out record, matching formatRecord
         // below. Both records must be non-null once parsing gets here.
         inRecord.parseItem( input );
         outRecord.parseItem( input );
      }
   }

   /**
    Formats a record object and creates a byte array in UTF-8.

    @param record The FndRecordSerialization object containing the data.

    @throws ParseException If there is an error during formatting.
   */
   public static byte[] formatRecord( FndRecordSerialization record )
      throws ParseException
   {
      // The serialized size is only the writer's starting capacity. A null record gives 0.
      FndTokenWriter output = new FndTokenWriter( approximateSerializedSize( record ) );
      if ( record != null )
         record.format( output );
      return getByteBuffer( output );
   }

   /**
    Formats two record objects and creates a byte array in UTF-8.

    @param inRecord The input record object.
    @param outRecord The output record object.

    @throws ParseException If there is an error during formatting.
   */
   public static byte[] formatRecord( FndRecordSerialization inRecord,
                                      FndRecordSerialization outRecord )
      throws ParseException
   {
      int size = approximateSerializedSize( inRecord ) + approximateSerializedSize( outRecord );
      FndTokenWriter output = new FndTokenWriter( size );

      // Writes two '\033' openings and two '\032' closings around the items. A null record adds
      // nothing between them, so the framing stays balanced.
      output.write( '\033' );
      output.write( '\033' );
      if ( inRecord != null )
         inRecord.formatItem( output );
      if ( outRecord != null )
         outRecord.formatItem( output );
      output.write( '\032' );
      output.write( '\032' );

      return getByteBuffer( output );
   }

   /**
    Parses the given String data in UTF-8 and creates a List object containing FndAbstractRecord objects.

    @param data The data string in UTF-8.
    @param record The query record object used for parsing; if null an empty list is returned.
    @throws ParseException If there is an error during parsing.
   */
   public static List<FndAbstractRecord> parseQueryRecord( String data,
                                                           FndQueryRecordSerialization record )
      throws ParseException
   {
      return parseQueryRecord( toByteArray( data ), record );
   }

   /**
    Parses the given data in UTF-8 and creates a List object containing FndAbstractRecord objects.

    @param data The data buffer in UTF-8.
    @param record The query record object used for parsing; if null an empty list is returned.
    @throws ParseException If there is an error during parsing.
   */
   public static List<FndAbstractRecord> parseQueryRecord( byte[] data,
                                                           FndQueryRecordSerialization record )
      throws ParseException
   {
      // The reader is built before the null check. A null record returns a new empty list instead
      // of null.
      FndTokenReader in = createTokenReader( data );
      if ( record != null )
         return record.parseQueryRecord( in );
      else
         return new ArrayList<FndAbstractRecord>();
   }

   /**
    Formats this record object together with the given FndAbstractArray object
    and creates a byte array in UTF-8.

    @param record A FndQueryRecordSerialization object.
    @param result A FndAbstractArray collection containing FndAbstractRecord objects.

    @throws ParseException If there is an error during formatting.
   */
   public static byte[] formatQueryRecord( FndQueryRecordSerialization record,
                                           FndAbstractArray result )
      throws ParseException
   {
      int size = approximateSerializedSize( record ) + approximateSerializedSize( result );
      FndTokenWriter output = new FndTokenWriter( size );
      if ( record != null )
         record.formatQueryRecord( output, result );
      return getByteBuffer( output );
   }

   /**
    Parses the given String data in UTF-8 and modifies the given record object.
    Use instead of parseRecord if the overhead with the delimiters is not desirable.

    @param data The data string in UTF-8.
    @param record The record object which will be populated with the parsed data.
    @throws ParseException If there is an error during parsing.
   */
   public static void parseSimpleRecord( String data,
                                         FndRecordSerialization record )
      throws ParseException
   {
      parseSimpleRecord( toByteArray( data ), record );
   }

   /**
    Parses the given data in UTF-8 and modifies the given record object.
    Use instead of parseRecord if the overhead with the delimiters is not desirable.

    @param data The data buffer in UTF-8.
    @param record The record object which will be populated with the parsed data.
    @throws ParseException If there is an error during parsing.
   */
   public static void parseSimpleRecord( byte[] data,
                                         FndRecordSerialization record )
      throws ParseException
   {
      FndTokenReader in = createTokenReader( data );
      // The first byte is consumed as a delimiter whatever its kind. A missing or non-delimiter
      // byte throws even when record is null.
      in.getDelimiter();
      if ( record != null )
         record.parseBuffer( in );
   }

   /**
    Formats the given record object and creates a byte array in UTF-8.
    Use instead of formatRecord if the overhead with the delimiters is not desirable.

    @param record A FndRecordSerialization object which will be formatted.
    @throws ParseException If there is an error during formatting.
   */
   public static byte[] formatSimpleRecord( FndRecordSerialization record )
      throws ParseException
   {
      FndTokenWriter output = new FndTokenWriter( approximateSerializedSize( record ) );
      if ( record != null )
         record.formatBuffer( output );
      return getByteBuffer( output );
   }

   /**
    Parses the given String data in UTF-8 and modifies the given FndAbstractArray object.
    @param data The data string in UTF-8.
    @param array The FndAbstractArray object which will be populated with the parsed data.
    @throws ParseException If there is an error during parsing.
   */
   public static void parseRecordArray( String data,
                                        FndAbstractArray array )
      throws ParseException
   {
      parseRecordArray( toByteArray( data ), array );
   }

   /**
    Parses the given data in UTF-8 and modifies the given FndAbstractArray object.
    @param data The data buffer in UTF-8.
    @param array The FndAbstractArray object which will be populated with the parsed data.
    @throws ParseException If there is an error during parsing.
   */
   public static void parseRecordArray( byte[] data,
                                        FndAbstractArray array )
      throws ParseException
   {
      // A null array skips parsing entirely, so data is not checked in that case.
      if ( array != null )
      {
         FndTokenReader in = createTokenReader( data );
         // The records are parsed into a temporary wrapper record, then moved into array through
         // the "ARR" attribute created by createArrayView.
         FndRecord arrayView = createArrayView( array.newRecord() );
         arrayView.parse( in );
         FndAttributeInternals.load( array, FndAttributeInternals.getInternalRecords( (FndArray)arrayView.getAttribute( "ARR" ) ) );
      }
   }

   /**
    Formats the given FndAbstractArray object and creates a byte array in UTF-8.
    @param array The FndAbstractArray object to be formatted.
    @throws ParseException If there is an error during formatting.
   */
   public static byte[] formatRecordArray( FndAbstractArray array )
      throws ParseException
   {
      if ( array != null )
      {
         FndRecord arrayView = createArrayView( array.newRecord() );
         // The wrapper's "ARR" array takes over the records of array, so formatting the wrapper
         // writes them with the same framing parseRecordArray reads.
         FndAttributeInternals.load( (FndArray)arrayView.getAttribute( "ARR" ), FndAttributeInternals.getInternalRecords( array ) );
         FndTokenWriter output = new FndTokenWriter( approximateSerializedSize( arrayView ) );
         arrayView.format( output );
         return getByteBuffer( output );
      }
      else
         return new byte[0];
   }

   /**
    Parses the given string data and returns a java List object containing FndAbstractRecord objects.

    @param data The data string.
    @param record a FndAbstractRecord object
    @throws ifs.fnd.base.ParseException if there is an error during parsing.
    @return a List object containing FndAbstractRecord objects.
   */
   public static List parseArrayOfRecords( String data,
                                           FndAbstractRecord record )
      throws ParseException
   {
      return parseArrayOfRecords( toByteArray( data ), record );
   }

   /**
    Parses the given data and returns a java List object containing new instances of the given record.

    @param data The data buffer
    @param record a FndAbstractRecord object
    @throws ifs.fnd.base.ParseException if there is an error during parsing.
    @return a List object containing FndAbstractRecord objects.

    @see #parseArrayOfRecords
   */
   public static List parseArrayOfRecords( byte[] data,
                                           FndAbstractRecord record )
      throws ParseException
   {
      // record must not be null; it serves only as a template, and each element is a fresh
      // newInstance. The template itself is never added.
      FndTokenReader in = createTokenReader( data );
      List<FndAbstractRecord> records = new ArrayList<FndAbstractRecord>();
      String name = null;
      char ch = in.getDelimiter();
      // An optional leading '\033' is skipped. A '\032' right after it yields an empty list.
      if ( ch == '\033' )
         ch = in.getDelimiter();
      while ( ch != '\032' )
      {
         // Each element may start with '\030' and a name token. The name is read so it can be
         // skipped and is not stored.
         if ( ch == '\030' )
         {
            name = in.getToken();
            ch = in.getDelimiter();
         }
         record = record.newInstance();
         record.parseBuffer( in );
         records.add( record );
         // Reads the delimiter after the element. The list ends on '\032'; if data runs out first,
         // getDelimiter throws EOSDELIM.
         ch = in.getDelimiter();
      }
      return records;
   }

   /**
    * The wrapper's meta type is the view's type with "_ARRAY" appended, so type X becomes X_ARRAY.
    * It holds one array attribute, "ARR", whose template record is view.
    */
   public static FndRecord createArrayView( FndAbstractRecord view )
   {
      FndRecord arrayView = new FndRecord( new FndRecordMeta( view.getModule(), view.getMetaPackage(), view.getType() + "_ARRAY", null, view.getEntity() ) );
      FndArray array = new FndArray( "ARR" );
      array.setTemplateRecord( view );
      FndRecordInternals.add( arrayView, array );
      return arrayView;
   }

   private static FndTokenReader createTokenReader( byte[] data )
   {
      return new FndByteArrayTokenReader( data );
   }

   /**
    * Unknown non-null types fall back to a 1024 guess. The result is only a capacity hint, never a
    * limit.
    */
   private static int approximateSerializedSize( Object o )
   {
      int size;

      if ( o == null )
         size = 0;
      else if ( o instanceof FndAbstractRecord )
         size = ( (FndAbstractRecord)o ).serializedSize();
      else if ( o instanceof FndAbstractArray )
         size = ( (FndAbstractArray)o ).serializedSize();
      else if ( o instanceof FndContext )
         size = ( (FndContext)o ).serializedSize();
      else
         size = 1024;

      return size;
   }

   private static byte[] getByteBuffer( FndTokenWriter writer )
      throws ParseException
   {
      return writer.getByteBuffer();
   }
}
