package ifs.fnd.record.serialization;

import ifs.fnd.base.ParseException;

/**
 * 'Pluggable' interface for XML serializer.
 */
public interface FndXmlSerializer
{
   /**
    * Marker used in XML documentation.
    */
   String XML_DOCUMENTATION_MARKER = "|";
   
   /**
    * Includes data type information for all attributes.
    */
   int FLAG_DATATYPE_INFO = 1;
   
   /**
    * Includes dirty information for all attributes.
    */
   int FLAG_DIRTY_INFO    = 2;
   
   /**
    * Includes excluded information for all attributes.
    */
   int FLAG_EXCLUDE_INFO  = 4;
   
   /**
    * Includes state information for all records.
    */
   int FLAG_STATE_INFO    = 8;
   
   /**
    * Includes all supplementary information; equivalent to (FLAG_DATATYPE_INFO | FLAG_DIRTY_INFO | FLAG_EXCLUDE_INFO | FLAG_STATE_INFO).
    */
   int FLAG_ALL_INFO      = 0xF;
   
   /**
    * Destroys the serializer.
    * @return false if there were exceptions thrown while closing stream(s);
    * true otherwise.
    */
   boolean destroyFormattedRecords();
   
   
   /**
    * Adds an element with attributes.
    */
   void addElement(String elemName, FndXmlElementAttributeList attrs);
   
   
   /**
    * Appends the input text to the XML stream.
    */
   void append(String str);
   
   /**
    * Appends the input strings to the XML stream, in order of occurrence.
    */
   void append(String name, String value);
   
   /**
    * Appends the input strings to the XML stream, in order of occurrence.
    */
   void append(String elemName, String name, String value);
   
   /**
    * Appends the input strings to the XML stream, in order of occurrence.
    */
   void append(String elemName, String name, String value1, String value2);
   
   /**
    * Appends the input strings to the XML stream, in order of occurrence.
    */
   void append(String elemName, String value1, String name, String value2, String formatName);
   
   /**
    * Appends the input bytes as-is to the XML stream.
    */
   void appendXml(byte[] xml);
   
   /**
    * Appends a comment to the XML stream.
    */
   void appendComment(String comment);
   
   /**
    * Appends the input bytes to the XML stream as Base64 text.
    */
   void appendBase64(byte[] data);
   
   /**
    * Encodes string and returns encoded string.
    */
   String encode(String input);
   
   /**
    * Adds the end-tag.
    */
   void endElement(String elemName);
   
   /**
    * Checks whether the flag was set.
    */
   boolean isFlagSet(int flag);
   
   /**
    * Adds a newline.
    */
   void newLine();
   
   /**
    * Adds a start-tag.
    */
   void startElement(String elemName);
   
   /**
    * Adds a start-tag with attributes.
    */
   void startElement(String elemName, FndXmlElementAttributeList attrs);
   
   
   
   /**
    * Adds XSD documentation to the general type that the input XSD element uses (simple type or complex type).
    * @param elemName Name of an element of the base schema.
    * @param description Description of the documentation.
    */
   void addXsdDocumentation(String elemName, String description) throws ParseException;
   
   
   /**
    * Adds WSDL documentation in the documentation section of the appropriate operations/messages.
    * @param name Operation/Message name
    * @param description Description of the documentation.
    */
   void addWsdlDocumentation(String name, String description) throws ParseException;
   
   
   /**
    * Returns true if record attributes should be added.
    */
   boolean addRecordAttributes();   
   
   
   /**
    * Get the direction to be used.
    */
   FndRecordFormat.Direction getDirection();
}
