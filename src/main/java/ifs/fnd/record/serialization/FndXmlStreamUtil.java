package ifs.fnd.record.serialization;

import ifs.fnd.base.ParseException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.sf.storage.FndXmlDocumentationFormatter;
import ifs.fnd.util.IoUtil;
import ifs.fnd.util.Str;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * XML stream utilities
 */
public final class FndXmlStreamUtil implements XMLStreamConstants
{
    /** Name of the UTF-8 character encoding */
    public static final String UTF8 = "UTF-8";

    /**
     * Static helpers only; no instances.
     */
    private FndXmlStreamUtil()
    {
    }

    /**
     * Adds XSD documentation to the generated xml
     *
     * @param writer
     * @param termDef documentation term
     * @param definition documentation definition
     */
    public static void addXsdDocumentation( FndXmlSerializer writer, String termDef, String definition ) throws ParseException
    {
        // Documentation is written unless both term and definition are empty; one non-empty value
        // is enough.
        if (!(Str.isEmpty(termDef) && Str.isEmpty(definition)))
        {
            // End elements must mirror the start elements in reverse order. The text follows the
            // documentation start tag directly, with no newline in front of it.
            writer.startElement("xs:annotation");
            writer.newLine();
            writer.startElement("xs:documentation");
            // The formatted text goes through append as is; no encode call is made here.
            writer.append(FndXmlDocumentationFormatter.formatDocumentationText(termDef, definition));
            writer.endElement("xs:documentation");
            writer.newLine();
            writer.endElement("xs:annotation");
            writer.newLine();
        }
    }

    /**
     * Adds WSDL documentation to the generated xml
     *
     * @param writer
     * @param termDef documentation term
     * @param definition documentation definition
     */
    public static void addWsdlDocumentation( FndXmlSerializer writer, String termDef, String definition ) throws ParseException
    {
        if (!(Str.isEmpty(termDef) && Str.isEmpty(definition)))
        {
            writer.startElement("documentation");
            writer.append(FndXmlDocumentationFormatter.formatDocumentationText(termDef, definition));
            writer.endElement("documentation");
            writer.newLine();
        }
    }

    /**
     * Returns XML event type name for a given XML event type code.
     *
     * @param eventType is integer constant whose values are defined using the
     * CONSTANT FIELDS below
     * @return String describing the event type name.
     */
    public static String getEventTypeName( int eventType )
    {
        // Any code not listed throws IllegalArgumentException. debugElement passes
        // every event through here.
        switch (eventType)
        {
            case START_ELEMENT:
                return "START_ELEMENT";
            case END_ELEMENT:
                return "END_ELEMENT";

            case PROCESSING_INSTRUCTION:
                return "PROCESSING_INSTRUCTION";
            case CHARACTERS:
                return "CHARACTERS";
            case COMMENT:
                return "COMMENT";
            case SPACE:
                return "SPACE";
            case START_DOCUMENT:
                return "START_DOCUMENT";
            case END_DOCUMENT:
                return "END_DOCUMENT";
            case ENTITY_REFERENCE:
                return "ENTITY_REFERENCE";
            case ATTRIBUTE:
                return "ATTRIBUTE";
            case CDATA:
                return "CDATA";
            case NAMESPACE:
                return "NAMESPACE";
            case NOTATION_DECLARATION:
                return "NOTATION_DECLARATION";
            case ENTITY_DECLARATION:
                return "ENTITY_DECLARATION";
            case DTD:
                return "DTD";
            default:
                throw new IllegalArgumentException("Illegal XMLEvent type " + eventType);
        }
    }

    /**
     * Used only for log and error messages. Start and end tags show their local name; character
     * and CDATA events show their text.
     */
    private static String debugElement( int eventType, XMLStreamReader reader )
    {
        String typeName = getEventTypeName(eventType);
        switch (eventType)
        {
            case START_ELEMENT:
            case END_ELEMENT:
                return typeName + " [" + reader.getLocalName() + "]";

            case CHARACTERS:
            case CDATA:
                return typeName + " [" + reader.getText() + "]";
        }

        return typeName;
    }

    /**
     * Copies the XML document from <code>reader</code> to <code>writer</code>
     * streams.
     *
     * @param reader XML stream to be copied from
     * @param writer out XML writer
     * @return last event type from the stream
     */
    public static int copy( FndXmlReader reader, FndXmlWriter writer ) throws ParseException
    {
        Logger log = LogMgr.getClassLogger(FndXmlStreamUtil.class);

        if (log.info)
            log.info("Copying XML document...");

        XMLStreamReader in = reader.getXMLStreamReader();
        boolean entireDoc = false;

        try
        {
            // A reader with no further events copies nothing and returns -1.
            if (in.hasNext())
            {
                int type = in.getEventType();
                if (log.debug)
                    log.debug("First element: '&1'", debugElement(type, in));
                // Only a stream positioned on START_DOCUMENT is treated as a whole document.
                // Otherwise copying starts at the current event as a fragment. Only SPACE events
                // are skipped, so a comment or processing instruction before the root reaches
                // copyElement at level 0 and throws.
                if (type == START_DOCUMENT)
                {
                    entireDoc = true;
                    // skip start document
                    type = in.next();
                    // skip all spaces
                    type = skipSpaces(in, log);
                }

                // copy root element and all sub elements
                type = copyElement(in, writer, log);

                if (log.debug)
                    log.debug("Last copied element: '&1'", debugElement(type, in));
                if (entireDoc)
                {
                    // read(skip) end document
                    type = in.next();
                    type = skipSpaces(in, log);

                    if (type != END_DOCUMENT)
                        throw new ParseException("XMLUTIL_NOENDDOC: Malformed XML document: found '&1' when expecting end document.",
                                                 debugElement(type, in));
                }

                // For a whole document this is END_DOCUMENT; for a fragment it is the root's
                // END_ELEMENT.
                return type;
            } else
            {
                if (log.info)
                    log.info("The XML document doesn't containt any element. Niothing to copy.");
                return -1;
            }
        } catch (XMLStreamException e)
        {
            // Low-level stream errors are rethrown as ParseException, keeping the method's checked
            // contract.
            throw new ParseException(e, "XMLUTIL_COPYDOC: Cannot copy XML document: &1", e.getMessage());
        }
    }

    /**
     * Copies an XML element from <code>reader</code> to <code>writer</code>
     * instances.
     *
     * @param reader current XMLStreamReader whose current element we are
     * copying from
     * @param writer Where to copy to
     * @param log log instance
     *
     * @return current event type.
     *
     * @throws ParseException if the XML document is not valid
     * @throws XMLStreamException if a low-level XMLStream error occurs
     */
    private static int copyElement( XMLStreamReader reader, FndXmlWriter writer, Logger log ) throws ParseException,
                                                                                                     XMLStreamException
    {
        int type = reader.getEventType();
        // level counts open elements; the root itself raises it to 1.
        int level = 0;
        boolean inElement = false;

        do
        {
            if (log.debug)
                log.debug("Copying element: '&1'", debugElement(type, reader));

            switch (type)
            {
                case START_ELEMENT:
                    level++;
                    inElement = true;
                    writeEntireStartElement(reader, writer);
                    break;
                case END_ELEMENT:
                    // Decremented first, so an end tag at level 0 becomes -1 and is rejected.
                    if (--level < 0)
                        throw new ParseException("XMLUTIL_ENDELEM: Malformed XML document: found end element without matching start element.");
                    writer.writeEndElement();
                    inElement = false;
                    break;
                case CDATA:
                    if (level == 0)
                        throw new ParseException("XMLUTIL_UNEXPCDATA: Malformed XML document: unexpected CDATA element before first start element.");
                    writer.writeCData(reader.getText());
                    break;
                case CHARACTERS:
                    if (level == 0)
                        throw new ParseException("XMLUTIL_UNEXPCHARS: Malformed XML document: unexpected characters before first start element.");
                    writer.writeCharacters(reader.getText());
                    break;
                // Inside the root, comments, processing instructions and other events fall through
                // here and are not written.
                default:
                    if (level == 0)
                        throw new ParseException("XMLUTIL_UNEXPELEM: Malformed XML document: unexpected element of type '&1' before first start element.",
                                                 getEventTypeName(type));
            }

            // Stops as soon as the root closes, without advancing the reader past its END_ELEMENT.
            if (level == 0)
                break;

            type = reader.next();

        } while (reader.hasNext());

        // Reached when the stream ran out while elements were still open.
        if (level > 0)
            throw new ParseException("XMLUTIL_NOENDELEM: Malformed XML document: missing end element.");

        return type;
    }

    /*
     * Skip all spaces.
     *
     * @param reader XMLStreamReader
     * @param log log instance
     *
     * @return the current event type after skipping the spaces <br>
     * Possible return values are defined in XMLStreamConstants.
     *
     * @throws XMLStreamException if there is an error processing the
     * underlying XML source
     */
    private static int skipSpaces( XMLStreamReader reader, Logger log ) throws XMLStreamException
    {
        int type = reader.getEventType();

        // Only events reported as SPACE are skipped; whitespace reported as CHARACTERS stops the
        // loop.
        while (reader.hasNext() && type == SPACE)
        {
            if (log.debug)
                log.debug("Skiping SPACE...");

            type = reader.next();
        }

        return type;
    }



    private static void writeEntireStartElement( XMLStreamReader in, FndXmlWriter out ) throws XMLStreamException,ParseException
    {
        // Namespaces and attributes attach to the start tag just written, so this order is
        // required.
        writeStartElement(in, out);
        writeNamespaces(in, out);
        writeAttributes(in, out);
    }

    private static void writeStartElement( XMLStreamReader in, FndXmlWriter out ) throws XMLStreamException,ParseException
    {
        String prefix = in.getPrefix();
        String localName = in.getLocalName();
        // A null or empty prefix gives the bare local name. Prefix "xs" with local name "element"
        // gives "xs:element".
        if ( prefix != null && prefix.length() > 0 )
            localName = prefix + ":" + localName;

        out.writeStartElement(localName);
    }

    private static void writeNamespaces( XMLStreamReader in, FndXmlWriter out ) throws XMLStreamException,ParseException
    {
        int count = in.getNamespaceCount();
        for (int i = 0; i < count; i++)
        {
            // For a default namespace declaration StAX returns a null prefix, which is passed on
            // unchanged.
            String prefix = in.getNamespacePrefix(i);
            String uri = in.getNamespaceURI(i);
            out.writeNamespace(prefix, uri);
        }
    }

    private static void writeAttributes( XMLStreamReader in, FndXmlWriter out ) throws XMLStreamException,ParseException
    {
        int count = in.getAttributeCount();
        for (int i = 0; i < count; i++)
        {
            // Only the attribute's prefix is passed, not its namespace URI, so the prefix must be
            // declared on this or an enclosing copied element.
            out.writeAttribute(in.getAttributePrefix(i), in.getAttributeLocalName(i), in.getAttributeValue(i));
        }
    }

    /**
     * Copies the file named by args[0] into the file named by args[1]. Fewer than two arguments
     * fail with ArrayIndexOutOfBoundsException.
     */
    public static void main( String[] args ) throws Exception
    {
        FileInputStream input = new FileInputStream(args[0]);
        try
        {
            FndXmlReader reader = new FndXmlReader(input);
            FndXmlWriter writer = new FndXmlWriter(new FileOutputStream(args[1]));
            try
            {
                IoUtil.stdoutln("Copying XML document from '" + args[0] + "' to '" + args[1] + "'");
                copy(reader, writer);
            } finally
            {
                writer.close();
            }
        } finally
        {
            input.close();
        }
    }
}
