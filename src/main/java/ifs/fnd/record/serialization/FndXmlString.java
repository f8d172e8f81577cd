package ifs.fnd.record.serialization;

import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.base.ParseException;
import ifs.fnd.service.IfsConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * XML as a String.
 */
public final class FndXmlString implements FndXmlSerializer
{
	/**
	 * Holds every output byte. Text goes through writer, while appendXml and appendBase64 write
	 * straight into doc.
	 */
	private FndByteBufferOutputStream doc;
	/**
	 * OutputStreamWriter buffers characters, so it must be flushed before any direct write to doc
	 * or any read of it. Otherwise earlier text would land after the raw bytes or be missing.
	 */
	private Writer writer;
	private String defaultNamespace ;
	private int flags;
	private boolean addDefaultNamespaces = true;
	private FndRecordFormat.Direction direction;
	/**
	 * Cleared by the first startElement; addElement never reads it.
	 */
	private boolean isFirstElement = true;
	private boolean indent = false;
	/**
	 * Raised by startElement and lowered by endElement; addElement leaves it unchanged. When more
	 * ends than starts are written it goes negative, and then no indent is written.
	 */
	private int indentLevel = 0;
	/**
	 * Set by newLine; the next non-null append writes the indent first and clears it.
	 */
	private boolean indentNext = false;
	private String indentString = " ";
	private boolean destroyFormattedRecords;

   /**
    * Written by xmlEncode for control characters and looked for by decode; both must use the same
    * marker.
    */
   private static final String UNSUPPORTED_CHR_TAG = "!!chr";
	static final String NL = IfsConstants.LINE_SEPARATOR;

	/**
	 * Creates new instance.
	 * @param xmlEncoding XML encoding to used in the <code>&lt;?xml ...&gt;</code> element
	 * @param defaultNamespace
	 * @param flags
	 * @param direction
         * @param omitXmlDeclaration if true the &lt;?xml&gt; directive and the first newline are omitted
	 */
	public FndXmlString( String xmlEncoding,String defaultNamespace,
                                                int flags,
                                                FndRecordFormat.Direction direction,
                                                boolean omitXmlDeclaration )
	{
                this.defaultNamespace = defaultNamespace;
                this.flags = flags;
		this.direction = direction;
		doc = new FndByteBufferOutputStream(1024);
		try
		{
			// The bytes in doc are always UTF-8, whatever xmlEncoding says.
			writer = new OutputStreamWriter(doc, FndXmlStreamUtil.UTF8);
		} catch (UnsupportedEncodingException e)
		{
			throw new IfsRuntimeException(e, "XMLSTR_CREATE_WRITTER:Cannot create FndXmlString: &1", e.getMessage());
		}
		if (!omitXmlDeclaration)
		{
			// xmlEncoding only fills the declaration; a null value is skipped by append, giving
			// encoding="".
			append("<?xml version=\"1.0\" encoding=\"");
			append(xmlEncoding);
			append("\"?>");
			newLine();
		}
	}
 
	/**
	 * Creates new instance.
	 * @param xmlEncoding XML encoding to used in the <code>&lt;?xml ...&gt;</code> element
	 * @param defaultNamespace
	 * @param flags
	 * @param direction
	 */
	public FndXmlString( String xmlEncoding,
                                                String defaultNamespace,
                                                int flags,
                                                FndRecordFormat.Direction direction)
	{
             this(xmlEncoding, defaultNamespace, flags, direction, false);
	}


	/**
	 * Creates new instance.
	 * @param xmlEncoding XML encoding to used in the <code>&lt;?xml ...&gt;</code> element
	 * @param defaultNamespace default XML namespace
	 * @param addRecordAttributes if true the can attributes for each field(like null, updateable, modified)
	 * @param direction
	 */
	public FndXmlString( String xmlEncoding,
                                                String defaultNamespace,
                                                boolean addRecordAttributes,
                                                FndRecordFormat.Direction direction)
	{
		// true becomes flags 15 and false becomes 0, so addRecordAttributes() reports the same
		// boolean back.
		this(xmlEncoding, defaultNamespace, addRecordAttributes?FLAG_ALL_INFO:0, direction);
	}
        
         /**
	 * Creates new instance.
	 * @param xmlEncoding XML encoding to used in the <code>&lt;?xml ...&gt;</code> element
	 * @param defaultNamespace default XML namespace
	 * @param addRecordAttributes if true the can attributes for each field(like null, updateable, modified)
         * @param direction
         * @param omitXmlDeclaration
	 */
	public FndXmlString( String xmlEncoding,
                                                String defaultNamespace,
                                                boolean addRecordAttributes,
                                                FndRecordFormat.Direction direction,
                                                boolean omitXmlDeclaration)
	{
		this(xmlEncoding, defaultNamespace, addRecordAttributes?FLAG_ALL_INFO:0, direction, omitXmlDeclaration);
	}

	/**
	 * Creates new instance.
	 * @param xmlEncoding XML encoding to used in the <code>&lt;?xml ...&gt;</code> element
	 * @param defaultNamespace default XML namespace
	 * @param addRecordAttributes if true the can attributes for each field(like null, updateable, modified)
	 */
	public FndXmlString( String xmlEncoding, String defaultNamespace, boolean addRecordAttributes )
	{
		// Direction is left null.
		this(xmlEncoding, defaultNamespace, addRecordAttributes, null);
	}
     
	/**
	 * Creates new instance.
	 * @param xmlEncoding XML encoding to used in the <code>&lt;?xml ...&gt;</code> element
	 * @param defaultNamespace 
	 */
	public FndXmlString( String xmlEncoding, String defaultNamespace )
	{
		this(xmlEncoding, defaultNamespace, false, null);
	}

      /**
       * When a list is given, the namespace attributes are added to the caller's own list. A null
       * list is replaced by a new one.
       */
      private FndXmlElementAttributeList addNameSpaces(FndXmlElementAttributeList attributes)
    {
        if (attributes == null)
            attributes = new FndXmlElementAttributeList();

        attributes.add("xmlns", defaultNamespace, true);
        if ( addRecordAttributes() )
            attributes.add("xmlns:ifsrecord", "urn:ifsworld-com:ifsrecord", true);
        attributes.add("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance", true);
        
        return attributes;
    }
     
    /**
     * Sets the value returned by destroyFormattedRecords().
     * By default it is false.
     * 
     * @param flag
     */
    public void setDestroyFormattedRecords(boolean flag)
    {
        destroyFormattedRecords = flag;
    }

    @Override
    public boolean destroyFormattedRecords()
    {
        return destroyFormattedRecords;
    }

    public boolean addDefaultNamespaces()
    {
        return addDefaultNamespaces;
    }
     
    @Override
    public void addElement( String name, FndXmlElementAttributeList attributes )
    {
        append("<", name);
        if ( attributes != null && attributes.size() > 0 )
            append( attributes.toString() );
        append("/>");
    }

	/**
	 * @see FndXmlSerializer#addRecordAttributes()
	 */
    @Override
	public boolean addRecordAttributes()
	{
		// Only a positive value counts, so after setFlags(-1) isFlagSet(1) is true but this
		// returns false.
		return flags > 0;
	}


	/**
	 * @see FndXmlSerializer#getDirection()
	 */
    @Override
	public FndRecordFormat.Direction getDirection()
	{
		return direction;
	}


	/**
	 * @see FndXmlSerializer#append(String)
	 */
	@Override
        public void append(String text)
	{
            try
            {
                if (text != null)
                {
                    // Indent is written lazily, just before the first text after a newline. With
                    // indentLevel 2 and the one-space indentString, two spaces precede the text.
                    // Null text leaves indentNext set.
                    if (indent && indentNext)
                    {
                        for(int i=0; i < indentLevel; i++)
                            writer.write(indentString);
                        indentNext = false;
                    }
                    writer.write(text);
                }
            } catch (IOException e)
            {
                throw new IfsRuntimeException(e, "XMLSTR_APPEND_STR:Cannot append to FndXmlString: &1", e.getMessage());
            }
	}

	/**
	 * @see FndXmlSerializer#append(String,String)
	 */
	@Override
        public void append(String first, String second)
	{
            append(first);
            append(second);
	}

	/**
	 * @see FndXmlSerializer#append(String,String,String)
	 */
	@Override
        public void append(String first, String second, String third)
	{
            append(first);
            append(second);
            append(third);
	}

	/**
	 * @see FndXmlSerializer#append(String,String,String,String)
	 */
	@Override
   public void append(String first, String second, String third, String fourth)
	{
            append(first);
            append(second);
            append(third);
            append(fourth);
	}

	/**
	 * @see FndXmlSerializer#append(String,String,String,String,String)
	 */
   @Override
   public void append(String first, String second, String third, String fourth, String fifth)
	{
            append(first);
            append(second);
            append(third);
            append(fourth);
            append(fifth);
	}

    @Override
    public void appendComment(String data)
    {
        // Data is not escaped; null data gives "<!---->".
        append("<!--", data, "-->");
    }
        
	/**
	 * @see FndXmlSerializer#appendXml(byte[])
	 */
    @Override
    public void appendXml(byte[] data)
	{
		try
		{
			// Buffered text is flushed first so it precedes the raw bytes. data must not be null,
			// and it is written without indentation or escaping.
			writer.flush();
			doc.write(data, 0, data.length);
		} catch (IOException e)
		{
			throw new IfsRuntimeException(e, "XMLSTR_APPEND_XML:Cannot append XML to FndXmlString: &1", e.getMessage());
		}
	}

    @Override
    public void appendBase64(byte[] data)
	{
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		try
		{
			// Same flush rule; encoded bytes go straight into doc.
			writer.flush();
			Base64 encoder = new Base64();
			encoder.encode( in, doc);
		} catch (IOException e)
		{
			throw new IfsRuntimeException(e, "XMLSTR_APPEND_BASE64:Cannot append BASE64 data to FndXmlString: &1", e.getMessage());
		}
	}

	/**
	 * @see FndXmlSerializer#encode(String)
	 */
        @Override
	public String encode(String text)
	{
		return xmlEncode(text);
	}

	/**
	 * XML encodes given text by replacing &amp;, &lt; etc. with &amp;amp;, &amp;lt; etc.
	 * @param text
	 * @return the encoded text
	 */
	public static String xmlEncode(String text)
	{
		// Text must not be null. If nothing needs escaping, the same instance is returned.
		if (!needEncoding(text))
			return text;
		int len = text.length();
		FndAutoString result = new FndAutoString(2 * len);
		char c;
		for (int i = 0; i < len; i++)
		{
			c = text.charAt(i);
			switch (c)
			{
				case '\'':
					result.append("&apos;");
					break;
				case '"':
					result.append("&quot;");
					break;
				case '<':
					result.append("&lt;");
					break;
				case '>':
					result.append("&gt;");
					break;
				case '&':
					result.append("&amp;");
					break;
				// Line breaks become character references so they survive attribute-value
				// normalization, which would turn a literal one into a space.
				case '\n':
					result.append("&#xA;");
					break;
				case '\r':
					result.append("&#xD;");
					break;
				default :
					// Other control characters except tab are replaced by the marker: char 1
					// becomes "!!chr1;", which decode reverses.
					if (c < 32 && c != '\t')
						result.append(UNSUPPORTED_CHR_TAG + (int) c + ";");
					else
						result.append(c);
			}
		}
		return result.toString();
	}

	private static boolean needEncoding(String text)
	{
            int len = text.length();
		for (int i = 0; i < len; i++)
		{
                    switch( text.charAt(i) )
                    {
                          case '\'': case '"': case '<':case '>': case '&': case '\n': case '\r':
                                return true;
                    }
                    // Tab takes the slow path but is copied through unchanged.
                    if (text.charAt(i) < 32)
                            return true;
		}

		return false;
	}
        
      /**
       * Reverses only the marker form written by xmlEncode; entity references such as &amp; are
       * left as they are. Example: "a!!chr1;b" splits into "a" and "1;b" and becomes "a", char 1,
       * "b".
       */
      public static String decode(String text)
      {
         if (text.indexOf(UNSUPPORTED_CHR_TAG) < 0)
            return text;
         // split takes a regular expression; the marker has no special characters, so it matches
         // literally. The limit -1 keeps trailing empty pieces, so a marker at the end is not lost.
         String[] subString = text.split(UNSUPPORTED_CHR_TAG, -1);

         FndAutoString result = new FndAutoString(2 * text.length());

         if(subString.length >= 0)
            result.append(subString[0]);
         for (int i = 1; i < subString.length; i++)
         {
            String sub = subString[i];
            int index = sub.indexOf(';');
            // A piece without a digit run ending in ';' is put back unchanged, with its marker.
            if (index > 0)
            {
               String num = sub.substring(0, index);
               if (isNumeric(num))
               {
                  try
                  {
                     result.append((char) Integer.parseInt(num));
                     result.append(sub.substring(index + 1));
                  }
                  catch (NumberFormatException e)
                  {
                     // Digit runs too long for an int, such as 99999999999, land here and are kept
                     // as text.
                     result.append(UNSUPPORTED_CHR_TAG + sub);
                  }
               } else
                  result.append(UNSUPPORTED_CHR_TAG + sub);
            } else
               result.append(UNSUPPORTED_CHR_TAG + sub);
         }
         return result.toString();
      }


	/**
	 * Accepts ASCII digits only. An empty string returns true, but decode never passes one because
	 * the ';' index must be above 0.
	 */
	private static boolean isNumeric(String text)
	{
		char[] numbers = text.toCharArray();
		char c;
		for (int x = 0; x < numbers.length; x++)
		{
			c = numbers[x];
			if ((c >= 48) && (c <= 57))
			{
				//OK, do nothing..
			} else
				return false;
		}
		return true;
	}
        
	@Override
	public void endElement(String name)
	{
		// Lowered before writing, so a closing tag written after newLine sits at its start tag's
		// indent. Example: startElement "a" at level 0, newLine, endElement "a" writes no indent.
		indentLevel--;
		append("</", name, ">");
	}

	/**
	 * @see FndXmlSerializer#isFlagSet(int)
	 */
	@Override
	public boolean isFlagSet(int flag)
	{
		return (flags & flag) != 0;
	}

	/**
	 * @see FndXmlSerializer#newLine()
	 */
	@Override
	public void newLine()
	{
		append( NL );
		// Set after the separator so the separator itself is never indented.
		indentNext = true;
	}

	/**
	 * Takes effect only before the first startElement.
	 */
	public void setAddDefaultNamespaces(boolean on)
	{
		addDefaultNamespaces = on;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	/**
	 * Affects only lines started by newLine after this call.
	 */
	public void setIndent(boolean on)
	{
		indent = on;
	}

	/**
	 * @see FndXmlSerializer#startElement(java.lang.String)
	 */
	@Override
        public void startElement(String name)
	{
		startElement(name, null);
	}
        
        @Override
	public void startElement(String name, FndXmlElementAttributeList attributes)
	{
            // Namespaces are decided only on the first start element; the flag is cleared even
            // when none are added.
            if(isFirstElement)
            {
                if(addDefaultNamespaces)
                    attributes = addNameSpaces(attributes);
                isFirstElement = false;
            }
            append("<", name);
            if( attributes != null && attributes.size() > 0 )
            {
                append( attributes.toString() );
            }
            append(">");
            // Raised after the tag so the element's children are indented one step deeper.
            indentLevel++;
	}

	/**
	 * @see FndXmlSerializer#toString()
	 */
	@Override
	public String toString()
	{
		try
		{
			// Always decoded as UTF-8, matching the writer.
			return new String(getBytes(), FndXmlStreamUtil.UTF8);
		} catch (IOException e)
		{
			throw new IfsRuntimeException(e, "XMLSTR_CONVERT:Cannot convert FndXmlString: &1", e.getMessage());
		}
	}

	/**
	 * @return the XML document content
	 */
	public byte[] getBytes()
	{
		try
		{
			// Flushing does not close the writer, so appending may continue after getBytes.
			writer.flush();
			return doc.getBytes();
		} catch (IOException e)
		{
			throw new IfsRuntimeException(e, "XMLSTR_GETBYTES:Cannot get XML from FndXmlString: &1", e.getMessage());
		}
	}

	/**
	 * Checks the given text for illegal XML characters.
	 *
	 * @param text to test
	 * @return -1 if the text is legal XML; otherwise, the column(index) where an
	 *	illegal character was found
	 */
	public static int validateXmlText(String text)
	{
		// Null counts as legal.
		if (text == null)
			return -1;

		int len = text.length();
		char ch;
		for (int i = 0; i < len; i++)
		{
			ch = text.charAt(i);
			// Only characters below 32 are checked; of these, line feed, carriage return and tab
			// are allowed. A text whose third character is char 1 returns 2.
			if (ch < 32)
			{
				switch (ch)
				{
					case '\n':
					case '\r':
					case '\t':
						break; // legal characters
					default : // illegal character: illegal in xml
						return i;
				}
			}
		}

		return -1;
	}

	/**
	 * @see FndXmlSerializer#addXsdDocumentation(String, String)
	 */
	@Override
    public void addXsdDocumentation( String termDef, String definition ) throws ParseException
    {
        FndXmlStreamUtil.addXsdDocumentation(this, termDef, definition);
    }


    /**
     * @see FndXmlSerializer#addWsdlDocumentation(String, String)
     */
    @Override
    public void addWsdlDocumentation( String termDef, String definition ) throws ParseException
    {
        FndXmlStreamUtil.addWsdlDocumentation(this, termDef, definition);
    }
}
