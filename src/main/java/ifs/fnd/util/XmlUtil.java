package ifs.fnd.util;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

/**
 * Creates the StAX factories used by the XML readers and writers.
 * Callers set the properties they need on the returned factory.
 */
public final class XmlUtil
{
   private XmlUtil()
   {
   }

   /**
    * Returns a new StAX output factory. Its writers do not repair namespaces:
    * FndXmlWriter writes every namespace declaration itself.
    */
   public static XMLOutputFactory newXMLOutputFactory()
   {
      return XMLOutputFactory.newFactory();
   }

   /**
    * Returns a new StAX input factory.
    */
   public static XMLInputFactory newXMLInputFactory()
   {
      return XMLInputFactory.newFactory();
   }
}
