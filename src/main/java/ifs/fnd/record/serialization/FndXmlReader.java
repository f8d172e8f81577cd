/*
 * Wraps a StAX stream reader so record deserialization can step between element boundaries while
 * text is either checked or collected. The private constructor configures the factory, and the
 * public ones only pick the source. next() consumes text events until it reaches a structural
 * event, and getElementText() gathers an element's content up to its END_ELEMENT. Both share the
 * text buffer and the wasCData flag. getElementText() must be called with the cursor on
 * START_ELEMENT or END_ELEMENT.
 */
package ifs.fnd.record.serialization;

import ifs.fnd.base.ParseException;
import ifs.fnd.util.XmlUtil;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A wrapper around javax.xml.stream.XMLStreamReader which gives some more control over the parsing.
 */
public class FndXmlReader
{
   /**
    * These constants alias XMLStreamConstants so callers can compare the result of next() without
    * importing StAX.
    */
   public static final int START_ELEMENT  = XMLStreamConstants.START_ELEMENT;
   public static final int END_ELEMENT    = XMLStreamConstants.END_ELEMENT;
   public static final int CHARACTERS     = XMLStreamConstants.CHARACTERS;
   public static final int START_DOCUMENT = XMLStreamConstants.START_DOCUMENT;
   public static final int END_DOCUMENT   = XMLStreamConstants.END_DOCUMENT;
   public static final int CDATA          = XMLStreamConstants.CDATA;
   public static final int SPACE          = XMLStreamConstants.SPACE;

   private XMLStreamReader reader;
   /**
    * True when the last read met a CDATA section; only next() resets it, and getElementText() can
    * only set it.
    */
   private boolean wasCData;
   /**
    * Text collected by next(true) or getElementText(); it is cleared whenever a START_ELEMENT is
    * reached.
    */
   private FndAutoString text;

   public FndXmlReader( InputStream input )
         throws ParseException
   {
      this( null, input, "UTF-8" );
   }

   public FndXmlReader( InputStream input, String encoding )
         throws ParseException
   {
      this( null, input, encoding );
   }

   public FndXmlReader( Reader reader )
         throws ParseException
   {
      this( reader, null, null );
   }

   /**
    * A non-null reader takes precedence; otherwise the stream is read with the given encoding, or
    * with the parser's own detection when the encoding is null.
    */
   private FndXmlReader( Reader reader, InputStream input, String encoding )
         throws ParseException
   {
      try {

         // Namespace aware, non-coalescing reader with external entities disabled; CDATA events are reported when supported.
         XMLInputFactory inFactory = XmlUtil.newXMLInputFactory();
         inFactory.setProperty( "javax.xml.stream.isNamespaceAware", Boolean.TRUE );
         // Without coalescing, one run of text may arrive as several events, which is why the text
         // is appended rather than assigned.
         inFactory.setProperty( "javax.xml.stream.isCoalescing", Boolean.FALSE );
         inFactory.setProperty( "javax.xml.stream.isReplacingEntityReferences", Boolean.TRUE );
         inFactory.setProperty( "javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE );
         // The CDATA reporting property is implementation specific; without it, CDATA may arrive
         // as CHARACTERS and wasCData stays false.
         if (inFactory.isPropertySupported( "http://java.sun.com/xml/stream/properties/report-cdata-event" ))
            inFactory.setProperty( "http://java.sun.com/xml/stream/properties/report-cdata-event", Boolean.TRUE );
         if (reader != null)
            this.reader = inFactory.createXMLStreamReader( reader );
         else {
            if (encoding == null)
               this.reader = inFactory.createXMLStreamReader( input );
            else
               this.reader = inFactory.createXMLStreamReader( input, encoding );
         }
         text = new FndAutoString();
      }
      catch (XMLStreamException e) {
         throw new ParseException( e, "XMLREADER_CREATE:Cannot create FndXmlWriter: &1", e.getMessage() );
      }
   }

   XMLStreamReader getXMLStreamReader()
   {
      return reader;
   }

   public int next()
         throws ParseException
   {
      return next( false );
   }

   public int next( boolean concatenateText )
         throws ParseException
   {
      try {
         wasCData = false;
         // Only structural events end the loop; comments and processing instructions match no case
         // and are skipped.
         while (reader.hasNext()) {
            int type = reader.next();
            switch (type) {
            case START_ELEMENT:
               text.clear();
               return type;

            // Falls through on purpose so that CDATA is handled as ordinary text after the flag is
            // set.
            case CDATA:
               wasCData = true;
            case CHARACTERS:
               // In strict mode whitespace is dropped and other text is an error, so for
               // "<a>x<b/></a>" a call after START a throws on "x".
               if (concatenateText)
                  text.append( reader.getText() );
               else if (!reader.isWhiteSpace())
                  throw new ParseException( "XMLPARSE_NONSPACE: Unexpected non-whitespace text event at &1: &2",
                                            getLocation(), reader.getText() );
               break;

            case SPACE:
            case XMLStreamConstants.ENTITY_REFERENCE:
               if (concatenateText)
                  text.append( reader.getText() );
               break;

            case END_ELEMENT:
            case END_DOCUMENT:
            case START_DOCUMENT:
               return type;
            }
         }
      }
      catch (XMLStreamException e) {
         throw new ParseException( e, "XMLREADER_NEXT:Cannot move to next XML event at &1: &2", getLocation(), e.getMessage() );
      }
      // Reached when the stream runs out before any structural event.
      throw new ParseException( "XMLPARSE_EOS: Unexpected end of stream when reading next event at &1", getLocation() );
   }

   public int getEventType()
   {
      return reader.getEventType();
   }

   public QName getName()
   {
      return reader.getName();
   }

   public String getElementText()
         throws ParseException
   {
      try {
         // On START_ELEMENT the content is read here; on END_ELEMENT the text already buffered by
         // next(true) is returned.
         switch (getEventType()) {
         case START_ELEMENT:
            text.clear();
            while (reader.hasNext()) {
               int type = reader.next();
               switch (type) {
               case CDATA:
                  wasCData = true;
               case CHARACTERS:
               case SPACE:
               case XMLStreamConstants.ENTITY_REFERENCE:
                  text.append( reader.getText() );
                  break;

               case END_ELEMENT:
                  // Empty content gives null rather than "", so "<a/>" and "<a></a>" both return
                  // null.
                  return (text.length() == 0) ? null : text.toString();

               case XMLStreamConstants.COMMENT:
               case XMLStreamConstants.PROCESSING_INSTRUCTION:
                  break;

               // A nested START_ELEMENT lands here, so mixed content is rejected instead of
               // flattened.
               default:
                  throw new ParseException( "XMLPARSE_ELEMTEXT: Unexpected event type [&1] when reading element text content at &2",
                                            FndXmlStreamUtil.getEventTypeName( type ), getLocation() );
               }
            }
            break;
         case END_ELEMENT:
            return (text.length() == 0) ? null : text.toString();
         default:
            throw new ParseException( "XMLPARSE_STARTTEXT: Cursor must be on START_ELEMENT or END_ELEMENT to get element text. Current event type: &1 at &2",
                                      FndXmlStreamUtil.getEventTypeName( getEventType() ), getLocation() );
         }
      }
      catch (XMLStreamException e) {
         throw new ParseException( e, "XMLREADER_TEXTELEM:Cannot read XML text content at &1: &2", getLocation(), e.getMessage() );
      }
      throw new ParseException( "XMLPARSE_ENDTEXT: Unexpected end of stream when reading text content at &1", getLocation() );
   }

   public boolean wasCData()
   {
      return wasCData;
   }

   public boolean isWhiteSpace()
   {
      return reader.isWhiteSpace();
   }

   public String getAttributeValue( QName name )
   {
      // Matching uses the prefix, not the namespace URI, and a missing attribute prefix counts as
      // "", so QName("", "id") matches an unprefixed id attribute.
      String prefix = name.getPrefix();
      String localName = name.getLocalPart();
      int count = reader.getAttributeCount();
      for (int i = 0; i < count; i++) {
         String attrPrefix = reader.getAttributePrefix( i );
         if ((attrPrefix == null ? "" : attrPrefix).equals( prefix ) && reader.getAttributeLocalName( i ).equals( localName ))
            return reader.getAttributeValue( i );
      }
      return null;
   }

   public void close()
         throws ParseException
   {
      try {
         reader.close();
      }
      catch (XMLStreamException e) {
         throw new ParseException( e, "XMLREADER_CLOSE:Cannot close XML stream: &1", e.getMessage() );
      }
   }

   public String getLocation()
   {
      Location loc = reader.getLocation();
      return "[" + loc.getLineNumber() + ":" + loc.getColumnNumber() + "]";
   }

   public void skipUntil( int type, String name )
         throws ParseException
   {
      try {
         // Stops on the first event of the given type whose local name equals name, ignoring the
         // namespace, and leaves the cursor on that event.
         while (reader.next() != type || !reader.getName().getLocalPart().equals( name ))
            ;
      }
      catch (XMLStreamException e) {
         throw new ParseException( e, "XMLREADER_SKIP:Cannot skip events in XML stream: &1", e.getMessage() );
      }
   }

   public int getAttributeCount()
   {
      return reader.getAttributeCount();
   }

   public String getAttributeLocalName( int index )
   {
      return reader.getAttributeLocalName( index );
   }

   public String getAttributeValue( int index )
   {
      return reader.getAttributeValue( index );
   }

}
