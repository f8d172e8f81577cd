/*
 * Holds a one-dimensional array of longs, doubles, strings, dates, byte arrays or booleans as the
 * encoded value of a binary attribute. Each typed setter wraps its array in an inner adapter, and
 * FndSimpleArrayParser.format turns it into the stored value. Each typed getter creates an empty
 * adapter, lets the parser fill it from getValue(), and returns the adapter's array. Each adapter
 * is both a source (size, type name, formatted elements) and a destination (setSize, type check,
 * parsed elements). The element type fixed at construction chooses the adapter used for XML
 * output, and the ElementType constants register themselves in a shared static map that parse and
 * readResolve read.
 */
package ifs.fnd.record;

import ifs.fnd.base.ApplicationException;
import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.serialization.FndAttributeXmlFormatter;
import ifs.fnd.record.serialization.FndSimpleArrayParser;
import ifs.fnd.record.serialization.FndUtil;
import ifs.fnd.record.serialization.FndXmlSerializer;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Single dimension array with simple elements. Element types
 * supported are: long, double, String, Date, byte[] and boolean.
 * Date elements are encoded in the timestamp format of the current
 * context. Binary elements are encoded using Base-64 text encoding.
 */
final public class FndSimpleArray extends FndBinary
{
   /**
    * Maps each type name to its constant. It must be declared before the constants below, because
    * static fields initialize in textual order and each ElementType constructor puts into this
    * map. Since the constructor is private, only the six constants declared in this class are ever
    * registered.
    */
   private static Map<String,ElementType> elementTypes = new HashMap<String,ElementType>();

   /**
    * FndSimpleArray element type.
    */
   public static final class ElementType implements Serializable
   {
      private String name;
      private String javaType;

      private ElementType( String name, String javaType )
      {
         this.name = name;
         this.javaType = javaType;
         // Registration happens as a side effect of construction, so declaring a constant is
         // enough to make parse and readResolve find it.
         elementTypes.put( name, this );
      }


      /**
       * Parses the argument as an element type. If the argument is
       * not recognized as an element type a ParseException is thrown.
       */
      public static ElementType parse( String type ) throws ParseException
      {
         // The lookup is exact and case-sensitive: "LONG" resolves, but "long" or a null argument
         // yields no entry and so a ParseException.
         ElementType t = elementTypes.get( type );
         if( t == null )
            throw new ParseException( "FNDSIMPLEARRTYPE:Invalid FndSimpleArray element type [&1]", type );
         return t;
      }


      /**
       * The name returned here is the type tag the adapters report when formatting, and the one
       * checkElementType compares against.
       */
      public String toString()
      {
         return name;
      }


      /**
       * Returns name of java type for the element type (as a String).
       */
      public String getJavaType()
      {
         return javaType;
      }


      /**
       * Replaces a deserialized instance with the registered constant of the same name.
       */
      private Object readResolve()
      {
         // Returns the registered singleton so that the identity comparisons in
         // formatAttributeToXml still match after an instance has been deserialized.
         return elementTypes.get( name );
      }
   }

   /**
    * Array with long elements. Java type: long
    */
   public static final ElementType LONG = new ElementType( "LONG", "long" );

   /**
    * Array with double elements. Java type: double
    */
   public static final ElementType DOUBLE = new ElementType( "DOUBLE", "double" );

   /**
    * Array with string elements. Java type: String
    */
   public static final ElementType STRING = new ElementType( "STRING", "String" );

   /**
    * Array with date elements. Java type: java.util.Date
    */
   public static final ElementType DATE = new ElementType( "DATE", "Date" );

   /**
    * Array with binary elements. Java type: byte[]
    */
   public static final ElementType BINARY = new ElementType( "BINARY", "byte[]" );

   /**
    * Array with boolean elements. Java type: boolean
    */
   public static final ElementType BOOLEAN = new ElementType( "BOOLEAN", "boolean" );


   /**
    * Set once by the constructors. It selects the adapter used in formatAttributeToXml and is
    * copied by newAttribute. The typed getters and setters do not consult it.
    */
   private ElementType elementType;


   /**
    * Creates an unnamed attribute with STRING elements, through the constructor chain.
    */
   public FndSimpleArray()
   {
      this(null);
   }


   public FndSimpleArray( String name )
   {
      this(name, STRING);
   }


   public FndSimpleArray( String name, ElementType type )
   {
      super( name, FndAttributeType.SIMPLE_ARRAY );
      setElementType( type );
   }


   public FndSimpleArray( FndAttributeMeta meta, ElementType type )
   {
      super( meta, FndAttributeType.SIMPLE_ARRAY );
      setElementType( type );
   }


   private void setElementType( ElementType type )
   {
      // The assertion only runs when assertions are enabled. Otherwise a null type is stored, and
      // formatting a non-null value later ends in the BADELEMTYPE runtime exception.
      assert(type != null) :
         "Null ElementType passed to FndSimpleArray constructor";

      this.elementType = type;
   }


   protected FndAttribute newAttribute( FndAttributeMeta meta )
   {
      // Passes the element type on so that attributes created from metadata keep the same element
      // type as this one.
      return new FndSimpleArray( meta, elementType );
   }


   public void setValue( FndSimpleArray attribute ) throws ApplicationException
   {
      // Copies the other attribute's encoded value as is; the two element types are not compared.
      setValue( attribute.getValue() );
   }


   /**
    * Assigns value from an attribute with simple array value.
    */
   public void assign( FndBinary from ) throws ApplicationException, SystemException
   {
      // Delegates entirely to the base class, so the element type of the source is not checked
      // here either.
      super.assign( from );
   }


   protected void formatAttributeToXml( FndXmlSerializer s, FndAttribute customAttr, FndAttributeXmlFormatter customFormatter ) throws ParseException
   {
      // Only an existing, non-null value is decoded into a typed array and written element by
      // element. Missing or null values go to the base class formatter.
      if( exist() && !isNull() )
      {
         try
         {
            FndSimpleArrayParser.SourceArray srcArray;
            // Identity comparison is reliable because the constants are singletons, and
            // readResolve preserves that through serialization.
            if( elementType == LONG )
               srcArray = new LongArray(getLongArray());
            else if( elementType == DOUBLE )
               srcArray = new DoubleArray(getDoubleArray());
            else if( elementType == STRING )
               srcArray = new StringArray(getStringArray());
            else if( elementType == DATE )
               srcArray = new DateArray(getDateArray());
            else if( elementType == BINARY )
               srcArray = new BinaryArray(getBinaryArray());
            else if( elementType == BOOLEAN )
               srcArray = new BooleanArray(getBooleanArray());
            else
               throw new IfsRuntimeException("BADELEMTYPE:Invalid element type " + elementType);

            // The dirty flag is passed through so the XML output can carry it.
            getParser().formatXml( s, srcArray, getName(), isDirty() );
         }
         catch( ParseException e )
         {
            // A decoding failure surfaces as an unchecked IfsRuntimeException, not as the declared
            // ParseException.
            throw new IfsRuntimeException( e, "FMTXMLSIMPLEARR:XML formatting of simple array failed: &1", e.getMessage() );
         }
      }
      else
         super.formatAttributeToXml( s, customAttr, customFormatter );
   }


   /**
    * Left empty because formatAttributeToXml writes non-null values itself and otherwise defers to
    * the base class.
    */
   protected void formatValueToXml( FndXmlSerializer s ) throws ParseException
   {
      // Handled by formatAttributeToXml
   }


   public ElementType getElementType()
   {
      return elementType;
   }


   /**
    * Adapter for Date elements. It is an inner class rather than static because parseValue reports
    * errors through illegalValueError, which needs the attribute's name and parent record.
    */
   private class DateArray implements FndSimpleArrayParser.SourceArray, FndSimpleArrayParser.DestArray
   {
      private Date[] arr;
      /**
       * The timestamp format is captured when the adapter is created, so every element of one
       * format or parse call uses the same context format.
       */
      private SimpleDateFormat dateFormat = FndContext.getCurrentTimestampFormat();

      public DateArray()
      {
      }


      public DateArray( Date[] arr )
      {
         this.arr = arr;
      }


      public int getSize()
      {
         // A missing array reports size 0 instead of failing.
         return (arr == null) ? 0 : arr.length;
      }


      public String getElementType()
      {
         return DATE.toString();
      }


      public String formatValue( int index )
      {
         Date value = arr[index];
         // Null dates are passed to the parser as null elements rather than formatted.
         return (value == null) ? null : dateFormat.format(value);
      }


      public void setSize( int size )
      {
         // parseValue writes into the array allocated here, so the parser must size the
         // destination before parsing elements.
         arr = new Date[size];
      }


      public void setElementType( String type ) throws ParseException
      {
         checkElementType( type, DATE );
      }


      public void parseValue( int index, String value ) throws ParseException
      {
         try
         {
            // A null text gives a null date. Text the format cannot parse is reported as an
            // illegal value with the underlying exception as cause.
            arr[index] = (value == null) ? null : dateFormat.parse(value);
         }
         catch( java.text.ParseException e )
         {
            illegalValueError( e, value, DATE );
         }
      }


      public Date[] getArray()
      {
         return arr;
      }
   }


   public Date[] getDateArray() throws ParseException
   {
      DateArray arr = new DateArray();
      getParser().parse( getValue(), arr );
      return arr.getArray();
   }


   public void setDateArray( Date[] arr ) throws IfsException
   {
      // A null array makes the attribute null, while an empty array is still formatted and stored
      // as a value.
      if( arr == null )
         setNull();
      else
         setValue( getParser().format(new DateArray(arr)) );
   }


   /**
    * Static, unlike the other adapters, because string elements never fail to parse and so need no
    * access to the attribute for error messages.
    */
   private static class StringArray implements FndSimpleArrayParser.SourceArray, FndSimpleArrayParser.DestArray
   {
      private String[] arr;

      public StringArray()
      {
      }


      public StringArray( String[] arr )
      {
         this.arr = arr;
      }


      public int getSize()
      {
         return (arr == null) ? 0 : arr.length;
      }


      public String getElementType()
      {
         return STRING.toString();
      }


      public String formatValue( int index )
      {
         // Strings, including null elements, are handed to the parser unchanged. Any escaping is
         // left to the parser.
         return arr[index];
      }


      public void setSize( int size )
      {
         arr = new String[size];
      }


      public void setElementType( String type ) throws ParseException
      {
         checkElementType( type, STRING );
      }


      public void parseValue( int index, String value )
      {
         arr[index] = value;
      }


      public String[] getArray()
      {
         return arr;
      }
   }


   public String[] getStringArray() throws ParseException
   {
      StringArray arr = new StringArray();
      getParser().parse( getValue(), arr );
      return arr.getArray();
   }


   public void setStringArray( String[] arr ) throws IfsException
   {
      // Same null-versus-empty rule as the other setters.
      if( arr == null )
         setNull();
      else
         setValue( getParser().format(new StringArray(arr)) );
   }


   private class LongArray implements FndSimpleArrayParser.SourceArray, FndSimpleArrayParser.DestArray
   {
      private long[] arr;

      public LongArray()
      {
      }


      public LongArray( long[] arr )
      {
         this.arr = arr;
      }


      public int getSize()
      {
         return (arr == null) ? 0 : arr.length;
      }


      public String getElementType()
      {
         return LONG.toString();
      }


      public String formatValue( int index )
      {
         // Decimal text, for example 42L becomes "42".
         return String.valueOf( arr[index] );
      }


      public void setSize( int size )
      {
         arr = new long[size];
      }


      public void setElementType( String type ) throws ParseException
      {
         checkElementType( type, LONG );
      }


      public void parseValue( int index, String value ) throws ParseException
      {
         try
         {
            // Long.parseLong rejects signs in odd places, spaces and null. For example "12a" or "
            // 12" raises NumberFormatException, which is reported as an illegal LONG value.
            arr[index] = Long.parseLong(value);
         }
         catch( NumberFormatException e )
         {
            illegalValueError( e, value, LONG );
         }
      }


      public long[] getArray()
      {
         return arr;
      }
   }


   public long[] getLongArray() throws ParseException
   {
      LongArray arr = new LongArray();
      getParser().parse( getValue(), arr );
      return arr.getArray();
   }


   public void setLongArray( long[] arr ) throws IfsException
   {
      if( arr == null )
         setNull();
      else
         setValue( getParser().format(new LongArray(arr)) );
   }


   private class BooleanArray implements FndSimpleArrayParser.SourceArray, FndSimpleArrayParser.DestArray
   {
      private boolean[] arr;

      public BooleanArray()
      {
      }


      public BooleanArray( boolean[] arr )
      {
         this.arr = arr;
      }


      public int getSize()
      {
         return (arr == null) ? 0 : arr.length;
      }


      public String getElementType()
      {
         return BOOLEAN.toString();
      }


      public String formatValue( int index )
      {
         // Booleans are always written in upper case, as "TRUE" or "FALSE".
         return arr[index] ? "TRUE" : "FALSE";
      }


      public void setSize( int size )
      {
         arr = new boolean[size];
      }


      public void setElementType( String type ) throws ParseException
      {
         checkElementType( type, BOOLEAN );
      }


      public void parseValue( int index, String value ) throws ParseException
      {
         // Parsing ignores case, so "true" and "False" are accepted. Any other text, including
         // null, is reported as illegal without a cause exception.
         if( "TRUE".equalsIgnoreCase(value) )
            arr[index] = true;
         else if( "FALSE".equalsIgnoreCase(value) )
            arr[index] = false;
         else
            illegalValueError( null, value, BOOLEAN );
      }


      public boolean[] getArray()
      {
         return arr;
      }
   }


   public boolean[] getBooleanArray() throws ParseException
   {
      BooleanArray arr = new BooleanArray();
      getParser().parse( getValue(), arr );
      return arr.getArray();
   }


   public void setBooleanArray( boolean[] arr ) throws IfsException
   {
      if( arr == null )
         setNull();
      else
         setValue( getParser().format(new BooleanArray(arr)) );
   }


   private class DoubleArray implements FndSimpleArrayParser.SourceArray, FndSimpleArrayParser.DestArray
   {
      private double[] arr;

      public DoubleArray()
      {
      }


      public DoubleArray( double[] arr )
      {
         this.arr = arr;
      }


      public int getSize()
      {
         return (arr == null) ? 0 : arr.length;
      }


      public String getElementType()
      {
         return DOUBLE.toString();
      }


      public String formatValue( int index )
      {
         // Uses Java's double text form, for example 0.5 becomes "0.5" and NaN becomes "NaN".
         // Double.parseDouble reads both of these back.
         return String.valueOf( arr[index] );
      }


      public void setSize( int size )
      {
         arr = new double[size];
      }


      public void setElementType( String type ) throws ParseException
      {
         checkElementType( type, DOUBLE );
      }


      public void parseValue( int index, String value ) throws ParseException
      {
         try
         {
            // Double.parseDouble trims surrounding whitespace, so " 1.5 " is accepted, whereas
            // text such as "1,5" raises NumberFormatException and is reported as an illegal DOUBLE
            // value.
            arr[index] = Double.parseDouble(value);
         }
         catch( NumberFormatException e )
         {
            illegalValueError( e, value, DOUBLE );
         }
      }


      public double[] getArray()
      {
         return arr;
      }
   }


   public double[] getDoubleArray() throws ParseException
   {
      DoubleArray arr = new DoubleArray();
      getParser().parse( getValue(), arr );
      return arr.getArray();
   }


   public void setDoubleArray( double[] arr ) throws IfsException
   {
      if( arr == null )
         setNull();
      else
         setValue( getParser().format(new DoubleArray(arr)) );
   }


   private class BinaryArray implements FndSimpleArrayParser.SourceArray, FndSimpleArrayParser.DestArray
   {
      private byte[][] arr;

      public BinaryArray()
      {
      }


      public BinaryArray( byte[][] arr )
      {
         this.arr = arr;
      }


      public int getSize()
      {
         return (arr == null) ? 0 : arr.length;
      }


      public String getElementType()
      {
         return BINARY.toString();
      }


      public String formatValue( int index )
      {
         try
         {
            byte[] value = arr[index];
            // Non-null elements are written as Base-64 text and null elements stay null.
            return (value == null) ? null : FndUtil.toBase64Text(value);
         }
         catch( IOException e )
         {
            // formatValue declares no checked exceptions, so an encoding failure is wrapped in a
            // runtime exception.
            throw new IfsRuntimeException( e, "FORMATBINELEM:Encoding of array element failed." );
         }
      }


      public void setSize( int size )
      {
         // Allocates only the outer array; parseValue creates each inner byte array when it
         // decodes that element.
         arr = new byte[size][];
      }


      public void setElementType( String type ) throws ParseException
      {
         checkElementType( type, BINARY );
      }


      public void parseValue( int index, String value ) throws ParseException
      {
         try
         {
            // Decoding failures are reported as an illegal BINARY value, with the IOException kept
            // as the cause.
            arr[index] = (value == null) ? null : FndUtil.fromBase64Text(value);
         }
         catch( IOException e )
         {
            illegalValueError( e, value, BINARY );
         }
      }



      public byte[][] getArray()
      {
         return arr;
      }
   }


   public byte[][] getBinaryArray() throws ParseException
   {
      BinaryArray arr = new BinaryArray();
      getParser().parse( getValue(), arr );
      return arr.getArray();
   }


   public void setBinaryArray( byte[][] arr ) throws IfsException
   {
      if( arr == null )
         setNull();
      else
         setValue( getParser().format(new BinaryArray(arr)) );
   }


   private FndSimpleArrayParser getParser()
   {
      // A new parser is created for every call, so no parser state is shared between calls or
      // threads.
      return new FndSimpleArrayParser();
   }


   private static void checkElementType( String type, ElementType elemType ) throws ParseException
   {
      // The comparison is exact. For example, text tagged "DATE" parsed into a LongArray fails
      // with parsed type [DATE] and element type [LONG].
      if( !elemType.toString().equals( type ) )
         throw new ParseException( "ELEMTYPEMIS:Element type mismatch. Parsed type [&1]. Element type [&2].", type, elemType.toString() );
   }


   private void illegalValueError( Exception e, String value, ElementType elemType ) throws ParseException
   {
      // The placeholders are the value, the element type name, the parent record name (empty when
      // there is no parent) and the attribute name. For example, "x" for LONG in attribute QTY
      // with no parent yields "attribute .QTY".
      String msg = "BADELEMVALUE:Illegal value [&1] for &2 element in attribute &3.&4";
      // A null cause comes from the boolean adapter, which detects bad text without a library
      // exception.
      if( e == null )
         throw new ParseException( msg, value, elemType.toString(), getParentRecord() == null ? "" : getParentRecord().getName(), getName() );
      else
         throw new ParseException( e, msg, value, elemType.toString(), getParentRecord() == null ? "" : getParentRecord().getName(), getName() );
   }


   /**
    * Implementation of factory method for parsing data.
    *
    * @see FndSimpleArrayParser
    */
   public FndSimpleArrayParser.DestArray createDestArray( String elementType ) throws ParseException
   {
      // The names tested here match the names of the ElementType constants, so every tag produced
      // by an adapter maps back to the same adapter class. An unknown tag fails with a
      // ParseException.
      if( "LONG".equals(elementType) )
         return new LongArray();
      if( "DOUBLE".equals(elementType) )
         return new DoubleArray();
      if( "STRING".equals(elementType) )
         return new StringArray();
      if( "DATE".equals(elementType) )
         return new DateArray();
      if( "BINARY".equals(elementType) )
         return new BinaryArray();
      if( "BOOLEAN".equals(elementType) )
         return new BooleanArray();

      throw new ParseException( "BADELEMTYPE:Invalid simple array element type [&1].", elementType );
   }


   /**
    * Implementation of custom atach method. Accepts classes
    * created by createDestArray() method.
    *
    * @param arr Array to be attached. Must be instance of one of the inner classes
    * of this class.
    */
   public void setValue( FndSimpleArrayParser.DestArray arr ) throws IfsException
   {
      // After setNull, the instanceof tests below are all false for null, so the value stays null.
      if( arr == null )
         setNull();
      // Each branch re-encodes the adapter's array through the matching typed setter. The adapter
      // class, not this attribute's elementType, decides the encoding, and a DestArray of any
      // other class leaves the value unchanged.
      if( arr instanceof LongArray )
         setLongArray( ((LongArray)arr).getArray() );
      else if( arr instanceof DoubleArray )
         setDoubleArray( ((DoubleArray)arr).getArray() );
      else if( arr instanceof StringArray )
         setStringArray( ((StringArray)arr).getArray() );
      else if( arr instanceof DateArray )
         setDateArray( ((DateArray)arr).getArray() );
      else if( arr instanceof BinaryArray )
         setBinaryArray( ((BinaryArray)arr).getArray() );
      else if( arr instanceof BooleanArray )
         setBooleanArray( ((BooleanArray)arr).getArray() );
   }
}
