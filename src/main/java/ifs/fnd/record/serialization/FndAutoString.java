package ifs.fnd.record.serialization;

/**
 This class represents an expandable, growable character buffer.
 This class can be used to accumulate many string fragments into one single buffer.

 The underlying buffer is implemented using a simple char[] array, which will automatically be doubled
 in size any time it runs out of space. When the buffer doubling is not sufficient, the buffer will be
 automatically resized to the new required size.

 The buffer may contain any characters, there is no reason for the buffer to contain
 only well-formed strings.

 <p>Note that the FndAutoString is NOT thread safe, it is the responsibility of the user to guarantee
 proper synchronization.

 <p>This class implements important standard Java object methods, such as hashCode(), equals(), clone() and toString().


 @see java.lang.StringBuffer
 @see java.lang.StringBuilder
*/

public final class FndAutoString implements Cloneable
{
   // The data buffer.
   //
   private char[] value;

   // How much of the above buffer is used.
   //
   private int length;

   /**
    Constructs a new empty FndAutoString object.
    The specified initialSize parameter defines the initial size of the underlying character array.
    If you append more than this amount of data to the object, the underlying array will be resized (enlarged)
    automatically.

    <p>Example:
    <pre>
    FndAutoString buf = new FndAutoString( 512 );
    buf.append( "Hello " );
    buf.append( "World!" );
    System.out.println( buf.toString() );
    System.out.println( "The buffer contains " + buf.length() + " characters." );
    </pre>

    @param initialSize The initial size (in characters) of the value array inside the FndAutoString class.
    The default constructor uses 256 as the initial size.
    @see #clear
   */
   public FndAutoString( int initialSize )
   {
      // A negative initialSize makes the array allocation throw. Zero is allowed: the first append
      // grows the buffer to exactly the size it needs.
      value = new char[ initialSize ];
      length = 0;
   }

   /**
    Constructs a new empty FndAutoString object, using default initial capacity of 256 characters.

    @see #FndAutoString(int)
    @see #clear
   */
   public FndAutoString()
   {
      this( 256 );
   }

   /**
    * A null string appends nothing, unlike StringBuilder, which appends "null".
    */
   public FndAutoString append( String str )
   {
      if ( str == null )
         return this;

      int len = str.length();
      if ( ( length + len ) > value.length )
         reallocate( length + len );

      str.getChars( 0, len, value, length );

      length += len;
      return this;
   }

   public FndAutoString append( String str1,
                                String str2 )
   {
      append( str1 );
      append( str2 );
      return this;
   }

   public FndAutoString append( String str1,
                                String str2,
                                String str3 )
   {
      append( str1 );
      append( str2 );
      append( str3 );
      return this;
   }

   public FndAutoString append( String str1,
                                String str2,
                                String str3,
                                String str4 )
   {
      append( str1 );
      append( str2 );
      append( str3 );
      append( str4 );
      return this;
   }

   public FndAutoString append( String str1,
                                String str2,
                                String str3,
                                String str4,
                                String str5 )
   {
      append( str1 );
      append( str2 );
      append( str3 );
      append( str4 );
      append( str5 );
      return this;
   }

   public FndAutoString append( String str1,
                                String str2,
                                String str3,
                                String str4,
                                String str5,
                                String str6 )
   {
      append( str1 );
      append( str2 );
      append( str3 );
      append( str4 );
      append( str5 );
      append( str6 );
      return this;
   }

   /**
    * A zero len returns before cbuf is touched, so a null array with len 0 is accepted. Otherwise
    * off and len must lie inside cbuf, or System.arraycopy throws.
    */
   public FndAutoString append( char[] cbuf,
                                int off,
                                int len )
   {
      if ( len == 0 )
         return this;

      if ( ( length + len ) > value.length )
         reallocate( length + len );

      System.arraycopy( cbuf, off, value, length, len );

      length += len;
      return this;
   }

   /**
    * Appending a buffer to itself works. cbuf keeps the old array, and reallocate copies out of
    * that array without clearing it.
    */
   public FndAutoString append( FndAutoString buf )
   {
      append( buf.value, 0, buf.length );
      return this;
   }

   public FndAutoString append( char ch )
   {
      if ( length + 1 > value.length )
         reallocate( length + 1 );

      value[length++] = ch;
      return this;
   }

   public FndAutoString appendInt( int i )
   {
      int first;
      int last;
      char ch;

      // the minimum value cannot be negated
      //
      if ( i == Integer.MIN_VALUE )
         return append( "-2147483648" );

      // Reserving 12 chars covers a sign plus at most 10 digits, so the digit loop below never
      // checks capacity.
      if ( ( length + 12 ) > value.length )
         reallocate( length + 12 );

      if ( i < 0 )
      {
         value[ length++ ] = '-';
         // Negation cannot overflow here because MIN_VALUE was handled above.
         i = -i;
      }

      first = length;

      // digits are written in reverse order, then swapped
      //
      do
      {
         // 48 + i%10 gives the characters '0' to '9'. For example, 305 is first written as "503"
         // and then reversed to "305".
         value[ length++ ] = (char)( 48 + i%10 );
         i /= 10;
      }
      while ( i > 0 );

      last = length - 1;

      while ( first < last )
      {
         ch = value[ first ];
         value[ first++ ] = value[ last ];
         value[ last-- ] = ch;
      }

      return this;
   }

   public FndAutoString appendBoolean( boolean b )
   {
      append( b ? "true" : "false" );
      return this;
   }

   /**
    Resets the length of this FndAutoString object to 0, without actually clearing the
    contents of the underlying character array.
   */
   public void clear()
   {
      // Old characters stay in the array. Later appends overwrite them, and toString, equals and
      // hashCode never read past length.
      length = 0;
   }

   /**
    Returns the number of characters appended to this FndAutoString object.
    Note the method name length() denotes the number of characters appended, not the actual size of the underlying buffer.
   */
   public int length()
   {
      return length;
   }

   /**
    * Capacity doubles unless needSize is larger. With capacity 256, a need of 300 gives 512 and a
    * need of 600 gives 600.
    */
   private void reallocate( int needSize )
   {
      int extsize = 2 * value.length;
      int newsize = ( needSize > extsize ? needSize : extsize );
      char[] newvalue = new char[ newsize ];

      System.arraycopy( value, 0, newvalue, 0, value.length );
      value = newvalue;
   }

   /**
    Converts this FndAutoString object to a String object, equivalent to the String( char[], int, int ) constructor.
    This is the most common method to easily convert a FndAutoString object to a String.
   */
   public String toString()
   {
      return new String( value, 0, length );
   }

   /**
    Overrides Object.hashCode() method, computing the hash code from the appended characters.
   */
   public int hashCode()
   {
      // The hash reads only the first length characters, so equal buffers always hash equally.
      // Below 16 chars every char counts. From 16 up, about eight chars are sampled at stride
      // len/8; for example, len 40 samples offsets 0, 5, ..., 35.
      int h = 0;
      int off = 0;
      char val[] = value;
      int len = length;

      if ( len < 16 )
      {
         for ( int i = len; i > 0; i-- )
            h = ( h * 37 ) + val[ off++ ];
      }
      else
      {
         // only sample some characters
         //
         int skip = len / 8;
         for ( int i = len; i > 0; i -= skip, off += skip )
            h = ( h * 39 ) + val[ off ];
      }

      return h;
   }

   /**
    Overrides Object.equals() method, using the same logic as java.lang.String type. If the other object is a FndAutoString
    instance, this method will do a binary compare to the underlying buffer content. For other types, the return
    value will be always false.
   */
   public boolean equals( Object obj )
   {
      // comparing to other FndAutoString object
      //
      if ( ( obj != null ) &&
           ( obj instanceof FndAutoString ) )
      {
         FndAutoString another = (FndAutoString)obj;
         // Capacity plays no part; only the used characters are compared.
         int n = length;
         if ( n == another.length )
         {
            char v1[] = value;
            char v2[] = another.value;
            int i = 0;
            int j = 0;
            while ( n-- != 0 )
            {
               if ( v1[ i++ ] != v2[ j++ ] )
               {
                  return false;
               }
            }

            return true;
         }
      }

      // not the same object type -> always false
      //
      return false;
   }

   /**
    Overrides Object.clone() method, used to create a clone of this instance.
    The returned object is a distinct FndAutoString object, but they have identical contents.
    The character buffer of the cloned object has its own array, whose size is set to the length of this object.
   */
   public Object clone()
   {
      // creating a new object and appending the content of this object
      //
      FndAutoString buf = new FndAutoString( length );
      // When length is 0 the clone starts with capacity 0 and grows on its first append.
      buf.append( value, 0, length );
      return buf;
   }

   /**
    Sets the length of this FndAutoString object.
    The new length must be between 0 and the current length.
    This method can be used to truncate the length of the object. The
    underlying character array is not modified.

    <p><b>Caution:</b>
    The method only allows specifying a length smaller than or equal to the current length of this object.
    Thus, it is NOT possible to expand the length of this object. The method will throw an exception
    if the specified length is larger than the current length.

    @param newLength New length of this FndAutoString object.

    @throws StringIndexOutOfBoundsException The specified length is not between 0 and the current length of this object.
   */
   public void setLength( int newLength )
   {
      if ( newLength < 0
           || newLength > length )
         throw new StringIndexOutOfBoundsException( newLength );

      length = newLength;
   }

   public boolean endsWith( String suffix )
   {
      // suffix must not be null. An empty suffix always matches.
      int suffixLen = suffix.length();
      if ( suffixLen > length )
         return false;

      int start = length - suffixLen;
      for ( int i = 0; i < suffixLen; i++ )
      {
         if ( value[ start + i ] != suffix.charAt( i ) )
            return false;
      }

      return true;
   }
}
