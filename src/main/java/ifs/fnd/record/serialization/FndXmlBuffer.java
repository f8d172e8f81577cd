/*
 * Builds an XML document in memory: elements go through an FndXmlStreamSerializer into an
 * FndXmlWriter over a byte stream encoded as UTF-8, with an FndXmlRecordFormatter set to the given
 * default namespace. startElement pushes each name on a stack and endElement pops it, so ends must
 * be called in reverse order of starts and need no name. Every start, end and added element is
 * followed by a newline. getBytes and getText flush the writer before reading the bytes, and close
 * closes the writer.
 */
package ifs.fnd.record.serialization;

import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;

import java.io.UnsupportedEncodingException;
import java.util.Stack;

public class FndXmlBuffer
{
   private FndByteBufferOutputStream out;
   private FndXmlWriter              writer;
   private FndXmlSerializer          xml;
   /**
    * Names of elements still open, with the innermost on top.
    */
   private Stack<String>             stack;
   /**
    * One attribute list shared by the one- and two-attribute overloads; each call clears it before
    * filling it, and add drops any pair whose name or value is null.
    */
   private FndXmlElementAttributeList tmpAttrs;

   public FndXmlBuffer(String defaultNamespace) throws SystemException
   {
      try
      {
         out = new FndByteBufferOutputStream(1024);
         writer = new FndXmlWriter(out, "UTF-8");
         FndXmlRecordFormatter formatter = new FndXmlRecordFormatter(writer);
         formatter.setDefaultNamespace(defaultNamespace);
         xml = new FndXmlStreamSerializer(writer, formatter);
         stack = new Stack<String>();
         tmpAttrs = new FndXmlElementAttributeList();
      }
      catch (ParseException ex)
      {
          // A ParseException from building the writer chain is rethrown as SystemException.
          throw new SystemException(ex, "XMLBUFFER_CREATE:Cannot create FndXmlBuffer: &1", ex.getMessage());
      }
   }

   public void close() throws SystemException
   {
      try
      {
         if (writer != null)
            writer.close();
      }
      catch (ParseException ex)
      {
          throw new SystemException(ex, "XMLBUFFER_CLOSE:Cannot close FndXmlBuffer: &1", ex.getMessage());
      }
   }

   public void startElement(String name,FndXmlElementAttributeList attrs)
   {
      xml.startElement(name,attrs);
      xml.newLine();
      stack.push(name);
   }

   public void startElement(  String name, String attrName, String attrValue)
   {
      tmpAttrs.clear();
      tmpAttrs.add(attrName,attrValue);
      startElement(name, tmpAttrs);
   }

   public void startElement(  String name, String attr1Name, String attr1Value, String attr2Name, String attr2Value)
   {
      tmpAttrs.clear();
      tmpAttrs.add(attr1Name,attr1Value);
      tmpAttrs.add(attr2Name,attr2Value);
      startElement(name, tmpAttrs);
   }

   public void startElement(String name)
   {
      startElement(name, (FndXmlElementAttributeList)null);
   }

   public void endElement()
   {
      // With no open element, Stack.pop throws EmptyStackException.
      String name = stack.pop();
      xml.endElement(name);
      xml.newLine();
   }

   public void addSimpleElement(String elementName, String elementValue)
   {
      // A null value gives a self-closing element such as <NAME/>; a non-null value is escaped by
      // encode and wrapped in start and end tags.
      if (elementValue == null) {
         xml.append("<", elementName, "/>");
         xml.newLine();
      }
      else {
         xml.startElement(elementName);
         xml.append(xml.encode(elementValue));
         xml.endElement(elementName);
         xml.newLine();
      }
   }

   public void addSimpleElement(String elementName)
   {
      addSimpleElement(elementName, (String)null);
   }

   public void addHeaderElement(String value)
   {
      // For the value xml version="1.0" this writes <?xml version="1.0" ?>; the text is not
      // escaped.
      xml.append("<?", value, " ?>");
      xml.newLine();
   }

   public void addElement(String name,FndXmlElementAttributeList attrs)
   {
      xml.addElement(name,attrs);
      xml.newLine();
   }

   public void addElement(  String name, String attrName, String attrValue)
   {
      tmpAttrs.clear();
      tmpAttrs.add(attrName,attrValue);
      addElement(name, tmpAttrs);
   }

   public void addElement(  String name, String attr1Name, String attr1Value, String attr2Name, String attr2Value)
   {
      tmpAttrs.clear();
      tmpAttrs.add(attr1Name,attr1Value);
      tmpAttrs.add(attr2Name,attr2Value);
      addElement(name, tmpAttrs);
   }

   public void append(String xmlString)
   {
      xml.append(xmlString);
   }

   public void appendXml(byte xmlBytes[])
   {
      xml.appendXml(xmlBytes);
   }

   public StringBuffer getText()
   {
      try
      {
         // Decodes the flushed bytes as UTF-8; an encoding failure here, like a flush failure in
         // getBytes, surfaces as RuntimeException.
         return new StringBuffer(new String(getBytes(), "UTF-8"));
      }
      catch (UnsupportedEncodingException x)
      {
         throw new RuntimeException(x);
      }
   }

   public byte[] getBytes() throws UnsupportedEncodingException
   {
      try
      {
         writer.flush();
          return out.getBytes();
      }
      catch (ParseException x)
      {
         throw new RuntimeException(x);
      }
   }

   public void addWsdlDocumentation(String termList, String definitions) throws ParseException
   {
      xml.addWsdlDocumentation(termList,definitions);
   }
}
