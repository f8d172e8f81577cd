/*
 * Serializes XML onto an output stream by wrapping a StAX XMLStreamWriter, adding an optional XML
 * declaration, one-space-per-level indenting and a way to splice raw or Base64-encoded bytes
 * between generated markup. Every write method first runs init() so the declaration comes before
 * any content, then passes the call to the wrapped writer and turns XMLStreamException or
 * IOException into ParseException. Indenting works only through newLine(), which sets indentNext,
 * and the element and comment writers, which emit indentLevel spaces once before their markup.
 * With trace logging on, output is buffered in memory and only reaches the caller's stream when
 * close() runs, so close() must always be called.
 */
package ifs.fnd.record.serialization;

import ifs.fnd.base.ParseException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.service.Util;
import ifs.fnd.util.Str;
import ifs.fnd.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class FndXmlWriter
{
   /**
    * Stream the StAX writer and the raw-byte methods write into: the caller's stream, or a
    * ByteArrayOutputStream when trace logging is on; outOrg keeps the caller's stream so close()
    * can copy the buffer into it.
    */
   private OutputStream out;
   private OutputStream outOrg;
   private XMLStreamWriter writer;
   private String xmlEncoding;

   // Variables related to indenting
   private boolean isIndentOn = true;
   /**
    * Number of currently open elements written through this class; writeStartElement raises it
    * after the tag and writeEndElement lowers it before the tag.
    */
   private int indentLevel = 0;
   /**
    * Set by newLine() and cleared by writeIndent(), so spaces are written only at the start of a
    * line and not before every element.
    */
   private boolean indentNext = false;

   private boolean omitXmlDeclaration;

   /**
    * True once init() has run or writeDocument() has written a whole document, even when the
    * declaration itself was omitted; it stops the declaration from ever being written twice.
    */
   private boolean xmlDeclarationWritten;

   /**
    * Set only by writeDocument(); it makes close() skip writeEndDocument and close the underlying
    * stream instead of the StAX writer.
    */
   private boolean docWrittenToStream = false;

   //=============================================================================
   //  Creation of INDENTATION ARRAYS
   //=============================================================================

   // String used to for identation must have at least as many elements
   // as deepest indentation level, otherwise it must copy.
   private static final String NL = "\n";
   /**
    * A fixed run of 256 spaces; writeIndent writes a slice of indentLevel characters from it, so
    * nesting deeper than 256 is written in several slices.
    */
   private static final char[] INDENT_STRING = createIndentString();

   private static char[] createIndentString()
   {
      char[] arr = new char[256];
      for (int i=0; i<arr.length; i++)
         arr[i] = ' ';
      return arr;
   }


   public FndXmlWriter(OutputStream out) throws ParseException
   {
      this(out,"UTF-8");
   }


   public FndXmlWriter(OutputStream out, String encoding) throws ParseException
   {
      this(out,encoding,false);
   }


   /**
    * Picks the target stream, keeps the encoding and declaration flag, and creates the StAX writer
    * at once, so a bad encoding or factory failure shows up here as a ParseException rather than
    * on the first write.
    */
   public FndXmlWriter(OutputStream outSt, String encoding, boolean omitXmlDecl) throws ParseException
   {
      try
      {
      	 Logger log = LogMgr.getClassLogger(getClass());
         if (log.debug)
            printStackTrace(log);
         this.outOrg = outSt;
         // Under trace logging output is collected in memory so close() can log it before copying
         // it on; an FndByteBufferOutputStream is written directly because close() can read its
         // bytes back for the log.
         if ((log.trace) && (!(outSt instanceof FndByteBufferOutputStream)))
         {
    	    // Write into a byte array for logging purposes.
            out = new ByteArrayOutputStream();
         }
         else
    	 {
    	    // Write directly into the underlying stream.
    	    out = outSt;
    	 }
         this.xmlEncoding = encoding;
         this.omitXmlDeclaration = omitXmlDecl;
	 XMLOutputFactory outFactory = XmlUtil.newXMLOutputFactory();
         writer = outFactory.createXMLStreamWriter(out, xmlEncoding);
                  
	 if (log.trace)
            log.trace("Class implementing XMLStreamWriter: &1",writer.getClass().getName());
      }
      catch(XMLStreamException e)
      {
         throw new ParseException(e,"XMLWRITER_CREATE:Cannot create FndXmlWriter: &1",e.getMessage());
      }
   }


   /**
    * Runs once per writer: writes the declaration with the configured encoding and version 1.0
    * followed by a newline, unless the declaration is omitted.
    */
   void init() throws XMLStreamException, ParseException
   {
      if (!xmlDeclarationWritten)
      {
         // The flag is set before newLine() is called, because newLine() goes through
         // writeCharacters(), which would call init() again while the flag is still false.
         xmlDeclarationWritten = true;
         if (!omitXmlDeclaration)
         {
            if (docWrittenToStream)
               throw new ParseException("Document already written to the undelying stream.");
            writer.writeStartDocument(xmlEncoding, "1.0");
            newLine();
         }
      }
   }

   XMLStreamWriter getXMLStreamWriter()
   {
      return writer;
   }

   // Writes XML data using the current writer. Data is passed an array of xml data.
   public void writeXml(byte[] data) throws ParseException
   {
      printStackTrace(null);

      // Flush everything already written to the current writer into the OutputStream.
      try
      {
         if (!xmlDeclarationWritten)
            init();

         // Writing empty characters makes the StAX writer finish any start tag still open for
         // attributes, so after the flush the raw bytes follow complete markup.
         writer.writeCharacters("");  // Just to be sure new line is written.
         writer.flush();
      }
      catch (XMLStreamException e)
      {
         throw new ParseException(e, "XMLWRITER_FLUSH_XML:Cannot flush data to XML stream: &1", e.getMessage());
      }

      // When flushing, write the new Xml data from the array. Don't use any indenting.
      try
      {
         // The bytes go straight to the stream, bypassing the writer, so they are not escaped,
         // indented or re-encoded; they must already be in the writer's encoding.
         out.write(data, 0, data.length);
      }
      catch(IOException e)
      {
         throw new ParseException(e,"XMLWRITER_WRITE_XML:Cannot write data to XML stream: &1",e.getMessage());
      }
   }


   // Writes a document directly to the undelying stream. Nothing should be written to the writer.
   // Data must include the xml declaration.
   public void writeDocument(byte[] data) throws ParseException
   {
      printStackTrace(null);

      // A full document is allowed only as the very first output, because it carries its own
      // declaration; after it, init() is treated as done and close() writes no end-document
      // markup.
      if (this.xmlDeclarationWritten)
         throw new ParseException("Data has already been written to the writer");

      try
      {
         out.write(data, 0, data.length);
         xmlDeclarationWritten = true; // Don't call init() since it would write the xml declaration.
         docWrittenToStream = true;
      }
      catch(IOException e)
      {
         throw new ParseException(e,"XMLWRITER_WRITE_XML:Cannot write data to XML stream: &1",e.getMessage());
      }
   }

   // Writes Base64 data by flushing the current writer.
   public void writeBase64(byte[] data) throws ParseException
   {
      printStackTrace(null);

      // Flush everything already written
      try
      {
         if (!xmlDeclarationWritten)
            init();

         writer.writeCharacters("");  // Just to be sure new line is written.
         writer.flush();
      }
      catch (XMLStreamException e)
      {
         throw new ParseException(e, "XMLWRITER_FLUSH_B64:Cannot flush XML stream: &1", e.getMessage());
      }

      // When flushing, write the new Base64 data. Don't use any indenting.
      try
      {
         ByteArrayInputStream in = new ByteArrayInputStream(data);
         // Encodes the bytes straight into the stream after the flush above, so the Base64 text
         // sits inside whatever element is currently open without indenting.
         new Base64().encode(in, out);
      }
      catch (IOException e)
      {
         throw new ParseException(e, "XMLWRITER_WRITE_B64:Cannot write BASE64 data to XML stream: &1",
                 e.getMessage());
      }
   }


   public void writeEmptyElement(String localName)
      throws ParseException
   {
      try
      {
         writeIndent();
         writer.writeEmptyElement(localName);
      }
      catch (XMLStreamException x)
      {
         throw new ParseException(x,"XMLSTREAM_EMPTYELEM:Cannot write empty ELEMENT to XML stream: &1",x.getMessage());
      }
   }


   public void writeEndElement()
      throws ParseException
   {
      writeEndElement(null);
   }


   public void writeEndElement(String namespace)
      throws ParseException
   {
      // Lowered before indenting so the end tag lines up with its start tag; for example after
      // start "a" and start "b" the level is 2, and ending "b" indents by 1 space.
      indentLevel--;
      try
      {
         writeIndent();
         writer.writeEndElement();
      }
      catch(XMLStreamException x)
      {
         throw new ParseException(x,"XMLWRITER_ENDELEM:Cannot write END_ELEMENT to XML stream: &1",x.getMessage());
      }
   }

   public void writeCharacters(String data)
      throws ParseException
   {
      try
      {
         if (!xmlDeclarationWritten)
            init();
         writer.writeCharacters(data);
      }
      catch(XMLStreamException e)
      {
         throw new ParseException(e,"XMLWRITER_CHAR:Cannot write characters to XML stream: &1",e.getMessage());
      }
   }

   void writeCData(String data)
      throws ParseException
   {
      try
      {
         if (!xmlDeclarationWritten)
            init();
         writer.writeCData(data);
      }
      catch(XMLStreamException e)
      {
         throw new ParseException(e,"XMLWRITER_CDATA:Cannot write CData to XML stream: &1",e.getMessage());
      }
   }

   public void newLine() throws ParseException
   {
      writeCharacters(NL);
      // Only the next element, end tag or comment is indented; plain characters written after the
      // newline are not.
      indentNext = true;
   }


   public void writeComment(String comment) throws ParseException
   {
      try
      {
         writeIndent();
         writer.writeComment(comment);
      }
      catch (XMLStreamException x)
      {
         throw new ParseException(x,"XMLWRITER_COMMENT:Cannot write COMMENT to XML stream: &1",x.getMessage());
      }
   }



   public void setIndent(boolean indent)
   {
      isIndentOn = indent;
   }


   /**
    * Indents at the current level and only then raises it, so children of this element are
    * indented one space deeper than it.
    */
   public void writeStartElement(String localName)
      throws ParseException
   {
      try
      {
         writeIndent();
         writer.writeStartElement(localName);
         indentLevel++;
      }
      catch(XMLStreamException e)
      {
         throw new ParseException(e,"XMLWRITER_STARTELEM:Cannot write start element to XML stream: &1",e.getMessage());
      }
   }



   /**
    * Builds a qualified name such as "soap:Body" from prefix "soap" and "Body" and writes it as a
    * plain name; the prefix must be bound separately with writeNamespace.
    */
   public void writeStartElement( String prefix, String localName )
      throws ParseException
   {
      writeStartElement(addPrefix(prefix,localName));
   }


   /**
    * Namespaces and attributes are not indented: any characters written here would close the open
    * start tag before the attribute could be added.
    */
   public void writeNamespace(String prefix, String uri)
      throws ParseException
   {
      try
      {
         if (!xmlDeclarationWritten)
            init();
         writer.writeNamespace(prefix,uri);
      }
      catch(XMLStreamException e)
      {
         throw new ParseException(e,"XMLWRITER_NAMESPACE:Cannot write namespace to XML stream: &1",e.getMessage());
      }
   }


   public void writeAttribute(String local, String value)
      throws ParseException
   {
      try
      {
         if (!xmlDeclarationWritten)
            init();
         writer.writeAttribute(local, value);
      }
      catch(XMLStreamException e)
      {
         throw new ParseException(e,"XMLWRITER_ATTRIBUTE:Cannot write attribute to XML stream: &1",e.getMessage());
      }
   }



   public void writeAttribute(String prefix, String local, String value)
      throws ParseException
   {
      writeAttribute(addPrefix(prefix,local),value);
   }



   /**
    * Writes nothing when indenting is off or no newline came just before; it still runs init(), so
    * the first element of a document follows the declaration.
    */
   private void writeIndent() throws XMLStreamException, ParseException
   {
      if (!xmlDeclarationWritten)
         init();
      if (isIndentOn)
      {
         if (indentNext)
         {
            if (indentLevel<=INDENT_STRING.length)
               writer.writeCharacters(INDENT_STRING, 0, indentLevel);
            else
            {
               // Writes the indent in slices of at most 256 spaces; a level of 600 is written as
               // 256, 256 and 88 spaces.
               int n = indentLevel;
               int max = INDENT_STRING.length;
               while (n>0)
               {
                  writer.writeCharacters(INDENT_STRING, 0, Math.min(n,max));
                  n -= max;
               }
            }
            indentNext = false;
         }
      }
   }


   public void writeDefaultNamespace(String uri) throws ParseException
   {
      try
      {
         if (!xmlDeclarationWritten)
            init();
         writer.writeDefaultNamespace(uri);
      }
      catch(XMLStreamException e)
      {
         throw new ParseException(e,"XMLWRITER_DEFNAMESPACE:Cannot write default namespace to XML stream: &1",e.getMessage());
      }

   }


   /**
    * Finishes the document (closing any elements still open when a declaration was written),
    * flushes, closes, and then in trace mode logs the output and copies a memory buffer to the
    * caller's stream.
    */
   public void close()
      throws ParseException
   {
      try
      {
         if (!xmlDeclarationWritten)
            init();
         if ((!omitXmlDeclaration) && (!docWrittenToStream))
            writer.writeEndDocument();
         writer.flush();
         // XMLStreamWriter.close does not close the underlying stream, so the stream is closed
         // here only when writeDocument wrote the whole document.
         if (docWrittenToStream) // When it is built and writen to stream we don't need to close the writter.
            out.close();
         else
            writer.close();

         Logger log = LogMgr.getClassLogger(getClass());

         if (log.trace)
         {
            if (out instanceof ByteArrayOutputStream)
            {
               ByteArrayOutputStream bos = (ByteArrayOutputStream)out;
               log.trace("XML written to OutputStream:\n&1\n.",Str.bytesToString(bos.toByteArray()));
               try
               {
                  // The memory buffer is the only copy of the output in trace mode; without this
                  // step the caller's stream would receive nothing.
                  bos.writeTo(outOrg);
                  outOrg.flush();
               }
               catch(IOException e)
               {
                  throw new ParseException(e,"IOException '&1' while writing to the output stream",e.toString());
               }
            }
            else if (out instanceof FndByteBufferOutputStream)
            {
               FndByteBufferOutputStream bos = (FndByteBufferOutputStream)out;
               byte[] buf = bos.getBytes();
               // This stream was written directly, so its bytes are only read back for the log,
               // decoded as UTF-8 whatever encoding the writer used.
               log.trace("XML written to OutputStream:\n&1\n.",Str.bytesUtf8ToString(buf));
            }
         }
         if (log.debug)
            printStackTrace(log);
      }
      catch(XMLStreamException | IOException e)
      {
         throw new ParseException(e,"XMLWRITER_CLOSE:Cannot close XML stream: &1",e.getMessage());
      }
   }


   /**
    * A null or empty prefix leaves the name unqualified; otherwise the result is prefix, colon,
    * local name.
    */
   private String addPrefix(String prefix, String local)
   {
      if ((prefix != null) && (prefix.length() > 0))
         return (prefix + ":" + local);
      else
         return local;
   }



   private void printStackTrace(Logger log)
   {
      if (log ==  null)
         log = LogMgr.getClassLogger(getClass());
      if (log.debug)
         log.debug("Current stack trace:\n&1\n.",Util.getStackTrace(new Exception()));
   }


   void flush()
      throws ParseException
   {
      try
      {
         writer.flush();
      }
      catch(XMLStreamException e)
      {
         throw new ParseException(e,"XMLWRITER_FLUSH:Cannot flush XML stream: &1",e.getMessage());
      }
   }



}
