/*
 * Forwards each serializer call to an FndXmlWriter and converts the writer's checked
 * ParseException into IfsRuntimeException, so callers need not handle checked exceptions.
 * Namespace, flags, direction and record-destruction settings are read from the formatter on each
 * call rather than stored here. The only state of its own is whether a start element has been
 * written yet, which decides where default namespace attributes go. The XSD and WSDL documentation
 * methods pass this object to FndXmlStreamUtil, which calls back into startElement, append,
 * endElement and newLine.
 */
package ifs.fnd.record.serialization;

import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.base.ParseException;

/**
 * XML serializer that writes directly to an FndXmlWriter without any verification.
 * If the formatter requests it, default namespaces are added to the first element.
 */
public class FndXmlStreamSerializer implements FndXmlSerializer
{
	/**
	 * Every write goes to this writer, and getWriter hands the same instance to callers.
	 */
	private FndXmlWriter writer;
        
        /**
         * Source of every setting; each getter below asks it again, so it is never cached.
         */
        private FndXmlRecordFormatter formatter;
        
        /**
         * Starts true and is cleared by the first startElement whether or not namespaces were
         * added, so at most one element receives them; addElement never clears it.
         */
        private boolean isFirstElement = true;



	/**
	 * Creates new instance.
	 * 
	 * @param writer instance of FndXmlWriter to be used
	 * @param formatter formatter providing namespace, flags and direction settings
	 */
	public FndXmlStreamSerializer( FndXmlWriter writer, FndXmlRecordFormatter formatter) throws ParseException 
        {
            this.writer = writer;
            this.formatter = formatter;
	}


    /**
     * Creates a list when none is given and adds the default namespace, then the ifsrecord prefix
     * only when record attributes are on, then xsi. With record attributes off, two attributes are
     * added.
     */
    private FndXmlElementAttributeList addNameSpaces(FndXmlElementAttributeList attributes)
    {
        if (attributes == null)
            attributes = new FndXmlElementAttributeList();

        attributes.add("xmlns", formatter.getDefaultNamespace(), true);
        if ( addRecordAttributes() )
            attributes.add("xmlns:ifsrecord", "urn:ifsworld-com:ifsrecord", true);
        attributes.add("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance", true);
        
        return attributes;
    }
        
        
    /**
     * Returns true if the formatted records should be destroyed.
     * The value is taken from the formatter.
     * 
     * @return 
     */
    @Override
   public boolean destroyFormattedRecords()
   {
       return formatter.destroyFormattedRecords();
   }

    /**
     * startElement calls the formatter directly rather than this method, so overriding this has no
     * effect there.
     */
    public boolean addDefaultNamespaces()
    {
       return formatter.addDefaultNamespaces();
    }

    

        
        
        
        
    /**
     * The attributes are written after writeEmptyElement so that they attach to that element; a
     * null or empty list writes none.
     */
    @Override
    public void addElement( String name, FndXmlElementAttributeList attributes )
    {
        try 
        {
            writer.writeEmptyElement(name);
            if ( attributes != null && attributes.size() > 0 )
                attributes.write(writer);
        }
        catch (ParseException x)
        {
            throw new IfsRuntimeException(x, "XMLSTREAM_ELEM:Cannot write empty ELEMENT to XML stream: &1", x.getMessage());
        }
    }

	


	/**
	 * @see ifs.fnd.record.serialization.FndXmlSerializer#addRecordAttributes()
	 */

	@Override
    public boolean addRecordAttributes()
	{
		return formatter.addRecordAttributes();
	}


	/**
	 * @see ifs.fnd.record.serialization.FndXmlSerializer#getDirection()
	 */
	@Override
    public FndRecordFormat.Direction getDirection()
	{
		return formatter.getDirection();
	}


	/**
	 * @return the underlying XML writer
	 */
	public FndXmlWriter getWriter()
	{
		return writer;
	}


	/**
	 * @see ifs.fnd.record.serialization.FndXmlSerializer#append(java.lang.String)
	 */
	@Override
    public void append( String text )
	{
        try
        {
            // A null text writes nothing instead of failing.
            if ( text != null )
                writer.writeCharacters(text);
        }
        catch (ParseException e)
        {
            throw new IfsRuntimeException(e, "XMLSTREAM_APPEND_STR:Cannot append to FndXmlStreamSerializer: &1", e.getMessage());
        }
	}

	/**
	 * @see ifs.fnd.record.serialization.FndXmlSerializer#append(java.lang.String, java.lang.String)
	 */
	@Override
    public void append( String first, String second )
	{
		// Each piece goes through the single-text append, so nulls are skipped one by one: ("a",
		// null) writes "a".
		append(first);
		append(second);
	}

	/**
	 * @see ifs.fnd.record.serialization.FndXmlSerializer#append(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
    public void append( String first, String second, String third )
	{
		append(first);
		append(second);
		append(third);
	}

	/**
	 * @see ifs.fnd.record.serialization.FndXmlSerializer#append(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
    public void append( String first, String second, String third, String fourth )
	{
		append(first);
		append(second);
		append(third);
		append(fourth);
	}

	/**
	 * @see ifs.fnd.record.serialization.FndXmlSerializer#append(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
    public void append( String first, String second, String third, String fourth, String fifth )
	{
		append(first);
		append(second);
		append(third);
		append(fourth);
		append(fifth);
	}


       
       /**
        * Append comment text to stream.
	 * 
     * @param data to be inserted between <code><!--</code> and <code>--></code>
        */
        @Override
        public void appendComment(String data)
        {
            try {
                // The data goes to the writer as given; any check of the comment text is left to
                // the writer.
                writer.writeComment(data);
            } catch (ParseException x) {
                throw new IfsRuntimeException(x, "XMLSTREAM_COMMENT:Cannot write COMMENT to XML stream: &1", x.getMessage());
            }
        }


	/**
	 * @see ifs.fnd.record.serialization.FndXmlSerializer#appendXml(byte[])
	 */
	@Override
    public void appendXml( byte[] data )
	{
        try
        {
            // The bytes are handed to the writer as they are, without checking that they are
            // well-formed XML.
            writer.writeXml(data);
        }
        catch (ParseException e)
        {
            throw new IfsRuntimeException(e, "XMLSTREAM_APPEND_XML:Cannot append XML to output stream: &1", e.getMessage());
        }
	}


	/**
	 * @see ifs.fnd.record.serialization.FndXmlSerializer#appendBase64(byte[])
	 */
	@Override
    public void appendBase64( byte[] data )
	{
        try
        {
            writer.writeBase64(data);
        }
        catch (ParseException e)
        {
            throw new IfsRuntimeException(e, "XMLSTREAM_APPEND_64:Cannot append BASE64 data to XML stream: &1", e.getMessage());
        }
	}


        
	/**
	 * @see ifs.fnd.record.serialization.FndXmlSerializer#encode(java.lang.String)
	 */
	@Override
    public String encode( String text )
	{
		// Returns the argument unchanged, null included.
		return text;
	}



        
	@Override
    public void endElement( String name )
	{
        try
        {
            // Any check that the name matches the open element is left to the writer.
            writer.writeEndElement(name);
        }
        catch (ParseException x)
        {
            throw new IfsRuntimeException(x, "XMLSTREAM_ENDELEM:Cannot write END_ELEMENT to XML stream: &1", x.getMessage());
        }
	}


	/**
	 * @see ifs.fnd.record.serialization.FndXmlSerializer#isFlagSet(int)
	 */
	@Override
    public boolean isFlagSet( int flag )
	{
		return formatter.isFlagSet(flag);
	}

	/**
	 * @see ifs.fnd.record.serialization.FndXmlSerializer#newLine()
	 */
	@Override
    public void newLine()
	{
        try
        {
            writer.newLine();
        }
        catch (ParseException x)
        {
            throw new IfsRuntimeException(x, "XMLSTREAM_NL:Cannot append new-line to XML stream: &1", x.getMessage());
        }
	}

	/**
	 * @see ifs.fnd.record.serialization.FndXmlSerializer#startElement(java.lang.String)
	 */
	@Override
    public void startElement( String name )
	{
		// A null list still goes through the first-element logic, which creates a list when
		// namespaces are requested.
		startElement(name, null);
	}


/**
	 * @see ifs.fnd.record.serialization.FndXmlSerializer#startElement(java.lang.String, ifs.fnd.record.serialization.FndXmlElementAttributeList)
	 */
	@Override
    public void startElement( String name, FndXmlElementAttributeList attributes )
	{
            
            // The namespaces must be merged into the list before writeStartElement, because the
            // attributes are written right after the start tag.
            if(isFirstElement)
            {
                if(formatter.addDefaultNamespaces())
                    attributes = addNameSpaces(attributes);
                isFirstElement = false;
            }
            try
            {
                // Start tag first, then attributes; reversing the order would attach the
                // attributes to the wrong element.
                writer.writeStartElement(name);
                if ( attributes != null && attributes.size() > 0 )
                    attributes.write(writer) ;
            }
            catch (ParseException x)
            {
                throw new IfsRuntimeException(x, "XMLSTREAM_ATTR:Cannot write START_ELEMENT to XML stream: &1", x.getMessage());
            }
	}
        
	/**
	 * @see FndXmlSerializer#addXsdDocumentation(String, String)
	 */
    @Override
    public void addXsdDocumentation( String termDef, String definition ) throws ParseException
    {
        // Writes nothing when both the term and the definition are empty; otherwise it writes
        // xs:annotation around xs:documentation. If this is the first element written,
        // xs:annotation receives the default namespaces.
        FndXmlStreamUtil.addXsdDocumentation(this, termDef, definition);
    }


    /**
     * @see FndXmlSerializer#addWsdlDocumentation(String, String)
     */
    @Override
    public void addWsdlDocumentation( String termDef, String definition ) throws ParseException
    {
        // Writes a single documentation element followed by a new line, and nothing when both
        // arguments are empty.
        FndXmlStreamUtil.addWsdlDocumentation(this, termDef, definition);
    }
}
