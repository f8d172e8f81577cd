package ifs.fnd.record.serialization;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.ParseException;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.internal.FndRecordInternals;
import ifs.fnd.record.FndAbstractAggregate;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAggregate;
import ifs.fnd.record.FndAlpha;
import ifs.fnd.record.FndArray;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeType;
import ifs.fnd.record.FndBinary;
import ifs.fnd.record.FndBoolean;
import ifs.fnd.record.FndDate;
import ifs.fnd.record.FndDecimal;
import ifs.fnd.record.FndEntityView;
import ifs.fnd.record.FndEnumeration;
import ifs.fnd.record.FndInteger;
import ifs.fnd.record.FndLUEntityView;
import ifs.fnd.record.FndNumber;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.FndRecordState;
import ifs.fnd.record.FndSimpleArray;
import ifs.fnd.record.FndText;
import ifs.fnd.record.FndTime;
import ifs.fnd.record.FndTimestamp;
import ifs.fnd.util.IoUtil;
import ifs.fnd.util.Str;

import java.io.IOException;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;

/**
 * This class is used to parse
 * XML data into a FndRecord or FndArray object.
 */
public class FndXmlRecordParser
{
   
   private static final QName IFSRECORD_DIRTY = new QName(null, "dirty",   "ifsrecord");
   private static final QName   FNDAS_DIRTY   = new QName(null, "dirty",   "fndas");
   private static final QName IFSRECORD_STATE = new QName(null, "state",   "ifsrecord");
   private static final QName   FNDAS_STATE   = new QName(null, "state",   "fndas");
   private static final QName IFSRECORD_CREATED_BY   = new QName(null, "CREATED_BY",   "ifsrecord");
   private static final QName   FNDAS_CREATED_BY     = new QName(null, "CREATED_BY",   "fndas");
   private static final QName IFSRECORD_CREATED_DATE = new QName(null, "CREATED_DATE", "ifsrecord");
   private static final QName   FNDAS_CREATED_DATE   = new QName(null, "CREATED_DATE", "fndas");
   private static final QName IFSRECORD_OBJ_ID        = new QName(null, "OBJ_ID",   "ifsrecord");
   private static final QName   FNDAS_OBJ_ID          = new QName(null, "OBJ_ID",   "fndas");
   private static final QName IFSRECORD_OBJ_VERSION   = new QName(null, "OBJ_VERSION", "ifsrecord");
   private static final QName   FNDAS_OBJ_VERSION     = new QName(null, "OBJ_VERSION", "fndas");
   private static final QName ELEMENT_TYPE  = new QName(null, "elementType",  "");
   private static final QName ELEMENT_COUNT = new QName(null, "elementCount", "");
   private static final QName IFSRECORD_DATATYPE = new QName(null, "datatype", "ifsrecord");
   
   
   private FndXmlReader reader;
   
   /**
    * Set when parse() consumed START_DOCUMENT; END_DOCUMENT is then required at the end.
    */
   private boolean startDocumentConsumed;
   
   private Object recordOrArray;
   
   private FndAttribute customAttr;
   
   private FndAttributeXmlParser customParser;
   
   private FndRecordFormat.Direction direction;
   
   private boolean caseSensitive = true;
   
   private boolean allowNewAttributes = false;
   
   private boolean ignoreUnderscores = false;
   
   /**
    * Set only when a direction is given; otherwise validation uses the record's own name.
    */
   private String rootElementName;
   
   
   
   /**
    * Exception thrown when an
    * entity view element name was found to be incorrect
    * while parsing.
    */
   public class ViewNameMismatchException extends ParseException
   {
      /**
       * The incorrect element name.
       */
      public final String elementName;
      
      /**
       * The correct record name.
       */
      public final String recordName;
      
      
      
      private ViewNameMismatchException(String elementName, String recordName, String location)
      {
         // &1, &2 and &3 in the message are replaced by elementName, recordName and location, in
         // that order.
         super("XMLPARSE_NAME:View name mismatch: &1 != &2 at &3",
               elementName, recordName, location);
         this.elementName = elementName;
         this.recordName = recordName;
      }
      
   }
   
   
   
   
   
   /**
    * Creates a new instance.
    * @param reader The XML stream reader from which
    * the data to be parsed will be read.
    */
   public FndXmlRecordParser(FndXmlReader reader)
   {
      this.reader = reader;
   }
   
   
   
   /**
    * Parses the StAX data into a FndRecord object.
    * @param customAttr A custom attribute which is to be parsed manually, 
    * or null. This is useful when one attribute of a record should be 
    * parsed in some special way.
    * @param customParser If customAttr is not null, specifies how
    * to parse the custom attribute; null otherwise.
    * @exception ParseException Thrown when an error occurs while parsing.
    */
   public void parseRecord(FndAbstractRecord record, FndAttribute customAttr, FndAttributeXmlParser customParser) throws ParseException
   {
      this.recordOrArray = record;
      this.customParser = customParser;
      this.customAttr = customAttr;
      parse();
   }
   
   
   
   /**
    * Parses the StAX data into a FndRecord or FndQueryRecord object.
    * @exception ParseException Thrown when an error occurs while parsing.
    */
   public void parseRecord(FndAbstractRecord record) throws ParseException
   {
      parseRecord(record, null, null);
   }
   
   
   
   
   /**
    * Parses the StAX data into a FndArray object.
    * @exception ParseException Thrown when an error occurs while parsing.
    */
   public void parseArray(FndAbstractArray array) throws ParseException
   {
      this.recordOrArray = array;
      parse();
   }
   
   
   
   /**
    * Sets the direction which this parser uses to check the view name towards.
    * @param direction The direction, or null if no direction is involved.
    */
   public void setDirection(FndRecordFormat.Direction direction)
   {
      this.direction = direction;
   }
   
   
   
   /**
    * Returns the direction that this parser uses to check the view name towards.
    * @return The direction, or null if no direction is involved.
    * @see #setDirection
    */
   public FndRecordFormat.Direction getDirection()
   {
      return this.direction;
   }
   
   
   
   /**
    * Determines whether element names should be case sensitive. The default
    * value is true. When false, the current element name will be converted
    * to uppercase before it is compared to attribute names of the destination
    * record.
    */
   public void setCaseSensitive(boolean flag)
   {
      this.caseSensitive = flag;
   }
   
   
   
   /**
    * Determines whether underscores should be ignored when comparing
    * element names with record and attribute names. The default value
    * is false.
    */
   public void setIgnoreUnderscores(boolean flag)
   {
      this.ignoreUnderscores = flag;
   }
   
   
   
   /**
    * Determines whether the parser should add attributes on-the-fly
    * whenever an element is encountered for which no attribute is 
    * defined in the destination record. The default value is false.
    */
   public void setAllowNewAttributes(boolean flag)
   {
      this.allowNewAttributes = flag;
   }
   
   
   
   
   
   
   // --- Private methods ----------------------------------------------------
   
   /**
    * Initiates parsing.
    */
   private void parse() throws ParseException
   {
      // Skip Start Document and corresponding white space
      startDocumentConsumed = reader.getEventType() == XMLStreamConstants.START_DOCUMENT;
      reader.next();
      
      // Skip to Body if SOAP Envelope
      boolean skipSoapEnvelope = reader.getName().getLocalPart().equals("Envelope");
      if (skipSoapEnvelope)
      {
         reader.skipUntil(XMLStreamConstants.START_ELEMENT, "Body");
         reader.next();   
      }
      
      if (reader.getEventType() != XMLStreamConstants.START_ELEMENT)
         throw new ParseException("XMLPARSE_START: Expecting START_ELEMENT event but found event of type &1 at &2",
                                  FndXmlStreamUtil.getEventTypeName(reader.getEventType()),
                                  reader.getLocation());
      
      if (recordOrArray instanceof FndAbstractRecord)
      {
         FndAbstractRecord r = (FndAbstractRecord) recordOrArray;
         // With a direction, the top-level element must be named after the record plus "_" plus
         // the direction text, e.g. ORDER and D give ORDER_D.
         if (direction != null)
            rootElementName = r.getName() + "_" + direction.toString();
         parseRecord(r, true);
      }
      else
      {
         // A top-level array element is named after the direction text alone.
         if (direction != null)
            rootElementName = direction.toString();
         parseTopLevelArrayArray((FndAbstractArray) recordOrArray);
      }
      
      // After the payload, everything up to the envelope end tag is skipped, including the Body
      // end tag.
      if (skipSoapEnvelope)
         reader.skipUntil(XMLStreamConstants.END_ELEMENT, "Envelope");
      
      // END_DOCUMENT is demanded only when the stream started with START_DOCUMENT. Otherwise the
      // reader is left just after the payload.
      if (startDocumentConsumed)
         forceEndDocument();
   }
   
   
   
   /**
    * Parses data at top-level into an array (received as
    * a parameter), which must be of one of the array classes.
    */
   private void parseTopLevelArrayArray(FndAbstractArray arr) throws ParseException
   {
      arr.setNonExistent();
      String elementName = getCurrentElementName();
      if (debug)
         debugStartElement(elementName, arr);
      // This check runs only when a direction is set. With ignoreUnderscores, root name ORDER_D
      // also accepts the element ORDERD.
      if (rootElementName != null && !rootElementName.equals(elementName) && (!ignoreUnderscores || !(rootElementName.replaceAll("_","").equals(elementName))))
         throw new ParseException("XMLPARSE_ARRAYNAME:Root element name mismatch: &1 != &2 at &3",
                                  elementName, rootElementName, reader.getLocation());
      parseArrayContents(arr, elementName);
   }
   
   
   
   
   /**
    * Parses record contents for an element that is currently on the stream.
    * The element name should be the same as the record's name.
    * @param rec The record into which contents should be parsed.
    * @param validateRecordName False if the containing element does not
    * need to be validated against the record name. Usually this is true
    * for top-level records only.
    */
   private void parseRecord(FndAbstractRecord rec, boolean validateRecordName) throws ParseException
   {
      rec.setNonExistent();
      String elementName = getCurrentElementName();
      if (debug)
         debugStartElement(elementName, rec);
      if (validateRecordName)
      {
         String recordName = rootElementName != null ? rootElementName : rec.getName();
         // Name validation is skipped for query records and when new attributes are allowed.
         // Otherwise the element passes on an exact match, on a match after removing underscores
         // from recordName, or when elementName plus "_" plus the direction equals recordName.
         // With direction text D and record ORDER, recordName is ORDER_D, so both ORDER_D and
         // plain ORDER are accepted.
         if (!allowNewAttributes &&
             !(rec instanceof FndQueryRecord) &&
             !elementName.equals(recordName) &&
             (recordName == null || !ignoreUnderscores || !recordName.replaceAll("_","").equals(elementName)) &&
             (direction == null || !recordName.equals(elementName+"_"+direction)))
            throw new ViewNameMismatchException(elementName, recordName, reader.getLocation());
      }
      // A nameless FndRecord takes the element's name. This runs after validation, so it does not
      // affect the check above.
      if (rec instanceof FndRecord && Str.isEmpty(rec.getName()))
         ((FndRecord) rec).setName(elementName);
      // State and the entity view attributes come from XML attributes of the current start
      // element, so they must be read before reader.next() moves past it.
      setRecordState(rec);
      if (rec instanceof FndEntityView)
         setEntityViewAttributes((FndEntityView) rec);
      else if (rec instanceof FndLUEntityView)
         setLUEntityViewAttributes((FndLUEntityView) rec);
      // Each child start element is one record attribute, and parseRecordAttribute leaves the
      // reader on that child's end tag. The first event that is not a start element must be this
      // record's end tag.
      while (reader.next() == XMLStreamConstants.START_ELEMENT)
         parseRecordAttribute(rec);
      verifyEndElement(elementName);
   }
   
   
   
   /**
    * Parses an attribute value when the current XML element
    * is assumed to be named after the attribute.
    */
   private void parseRecordAttribute(FndAbstractRecord rec) throws ParseException
   {
      String elementName = getCurrentElementName();
      FndAttribute attr = rec.getAttribute(elementName);
      if (attr == null && ignoreUnderscores)
         attr = findAttributeWithoutUnderscores(rec, elementName);
      // Fallback for list elements: "LINES_LIST" resolves to attribute "LINES", but only when that
      // attribute is an aggregate or an array. Only the last "_LIST" is cut, so "A_LIST_LIST"
      // looks for "A_LIST".
      if (attr == null && elementName.endsWith("_LIST"))
      {
         String newName = elementName.substring(0, elementName.lastIndexOf("_LIST"));
         attr = rec.getAttribute(newName);
         if (attr == null && ignoreUnderscores)
            attr = findAttributeWithoutUnderscores(rec, newName);
         if (attr != null && attr.getType() != FndAttributeType.AGGREGATE && attr.getType() != FndAttributeType.ARRAY)
            attr = null;
      }
      if (attr == null)
      {
         // Unknown elements are an error unless new attributes are allowed. In that case the
         // attribute is built from the ifsrecord datatype attribute, still readable because the
         // reader is on the start element, and added to the record.
         if (!allowNewAttributes)
            throw new ParseException("XMLPARSE_NOATTR:No attribute with name &1 exists in record &2 at &3",
                                     elementName, rec.getName(), reader.getLocation());
         attr = createNewAttribute(elementName);
         FndRecordInternals.add(rec, attr);
      }
      attr.setExistent();
      if (debug)
         debugStartElement(elementName, attr);
      attr.setDirty(false);
      // Dirty defaults to false. The ifsrecord prefix is tried before fndas, and only a value
      // Boolean.valueOf reads as true, such as "true" or "TRUE", marks the attribute dirty.
      String value = getXmlAttributeValue(IFSRECORD_DIRTY, FNDAS_DIRTY);
      if (value != null)
         attr.setDirty(Boolean.valueOf(value).booleanValue());
      if (attr == customAttr)
      {
         // The custom parser gets the stream one event after the start tag. It must leave the
         // reader on this attribute's end tag so the record loop can continue with reader.next().
         reader.next();
         customParser.parseAttributeValue(reader, attr);
      }
      else
      {
         if (attr instanceof FndAbstractArray)
            parseArrayContents((FndAbstractArray) attr, elementName);
         else if (attr instanceof FndAbstractAggregate)
            parseAggregateContents((FndAbstractAggregate) attr, elementName);
         else if (attr instanceof FndSimpleArray)
            parseSimpleArrayContents((FndSimpleArray) attr, elementName);
         else
            parseSimpleAttributeValue(attr, elementName);
      }
   }
   
   
   
   /**
    * Parses array contents when the current XML element
    * is assumed to be named after the array.
    */
   private void parseArrayContents(FndAbstractArray arr, String elementName) throws ParseException
   {
      // Array children are not name-checked. Each becomes a fresh record from newRecord() and is
      // added only after it has been fully parsed, so a record whose parse throws is never added.
      while (reader.next() == XMLStreamConstants.START_ELEMENT)
      {
         FndAbstractRecord rec = arr.newRecord();
         parseRecord(rec, false);
         FndAttributeInternals.internalAdd(arr, rec, false);
      }
      verifyEndElement(elementName);
   }
   
   
   
   /**
    * Parses aggregate contents when the current XML element
    * is assumed to be named after the aggregate.
    */
   private void parseAggregateContents(FndAbstractAggregate agg, String elementName) throws ParseException
   {
      // An aggregate holds at most one record. If the next event is not a start element, nothing
      // is parsed and that event is taken as the aggregate's end tag without a check. After the
      // record, one more next() steps from the record's end tag to the aggregate's.
      if (reader.next() == XMLStreamConstants.START_ELEMENT)
      {
         FndAbstractRecord rec = FndAttributeInternals.internalGetRecord(agg);
         parseRecord(rec, false);
         FndAttributeInternals.internalSet(agg);
         agg.setExistent();
         reader.next(); // end aggregate
         verifyEndElement(elementName);
      }
   }
   
   
   
   /**
    * Parses simple array contents when the current XML element
    * is assumed to be named after the array.
    */
   private void parseSimpleArrayContents(FndSimpleArray array, String elementName) throws ParseException
   {
      // elementType and elementCount must be read here, while the reader is still on the array's
      // start element.
      String elementType = getXmlAttributeValue(ELEMENT_TYPE);
      String elementCount = getXmlAttributeValue(ELEMENT_COUNT);
      
      // Try to find out and create temporary SimpleArray deduced from the info on the XML.
      if (elementType != null && elementCount != null)
      {
         // Create DestArray
         FndSimpleArrayParser.DestArray destArray = array.createDestArray(elementType);
         
         int destArraySize;
         try
         {
            destArraySize = Integer.parseInt(elementCount.trim());
         }
         catch (NumberFormatException x)
         {
            throw new ParseException(x, "XMLPARSE_SIMPLEARRCOUNT:Invalid elementCount [&1] in simple array at &2",
                                     elementCount, reader.getLocation());
         }
         // The count fixes the capacity. With elementCount="3", a fourth VALUE element fails,
         // while fewer than three values are accepted.
         if (destArraySize < 0)
            throw new ParseException("XMLPARSE_SIMPLEARRCOUNT:Invalid elementCount [&1] in simple array at &2",
                                     elementCount, reader.getLocation());
         int destArrayIndex = 0;
         destArray.setElementType(elementType);
         destArray.setSize(destArraySize);
         
         while (reader.next() == XMLStreamConstants.START_ELEMENT)
         {
            if (debug)
               debugStartElement("VALUE", destArray);
            if (destArrayIndex >= destArraySize)
               throw new ParseException("XMLPARSE_SIMPLEARRSIZE:Too many values in simple array at &1. Element index = &2. Array size = &3.",
                                        reader.getLocation(), String.valueOf(destArrayIndex), String.valueOf(destArraySize));
            // The reader must end on the VALUE end tag, which verifyEndElement checks by event
            // type.
            String value = reader.getElementText();
            verifyEndElement("VALUE");
            destArray.parseValue(destArrayIndex++, value);
         }
         
         verifyEndElement(elementName);
         
         try
         {
            array.setValue(destArray);
         }
         catch (IfsException x)
         {
            throw new ParseException(x, "XMLPARSE_SETSIMPLEVALUE:Set value failed at &1", reader.getLocation());
         }
      }
      else
      {
         // Without type and count only an empty element is accepted, which clears the array
         // through parseString(null).
         if (reader.next() == XMLStreamConstants.END_ELEMENT)
         {
            // Empty array.
            array.parseString(null);
         }
         else
         {
            throw new ParseException("XMLPARSE_SIMPLEARRVALUE:VALUE elements are not allowed in a simple array without specified elementType and elementCount at &1",
                                     reader.getLocation());
         }
      }
   }
   
   
   
   /**
    * Parses a simple attribute value when current XML element
    * is assumed to be named after the attribute.
    */
   private void parseSimpleAttributeValue(FndAttribute attr, String elementName) throws ParseException
   {
      String value = reader.getElementText();
      // Text delivered as CDATA is treated as Base64 of UTF-8 bytes, so CDATA "SGk=" becomes "Hi".
      // Plain character content is used unchanged.
      if (attr instanceof FndText && reader.wasCData())
      {
         try
         {
            value = new String(FndUtil.fromBase64Text(value), "UTF-8");
         }
         catch (IOException x)
         {
            throw new ParseException(x, "XMLPARSE_CDATA:BASE64 decoding of CDATA failed for attribute &1 at &2", attr.getMeta().getFullName(), reader.getLocation());
         }
      }
      verifyEndElement(elementName);
      attr.parseString(value);
   }
   
   
   
   private int level=0;

   private void debugStartElement(String elemName, Object obj)
   {
      for (int i=0; i<level; i++)
         IoUtil.stdoutprn(" ");
      IoUtil.stdoutln("START " + elemName + " " + obj.getClass().getName());
      level++;
   }
   private void debugEndElement(String elemName)
   {
      level--;
      for (int i=0; i<level; i++)
         IoUtil.stdoutprn(" ");
      IoUtil.stdoutln("END " + elemName);
   }
   private boolean debug = false;
   
   
   
   
   
   /**
    * Does the equivalent of reader.next(), but asserts that the
    * next event is END_DOCUMENT. Allows white space between current
    * position and END_DOCUMENT.
    */
   private void forceEndDocument() throws ParseException
   {
      // Whitespace-only text is skipped by recursion, one call per text event. Any other event,
      // including non-whitespace text, fails.
      int type = reader.next();
      switch (type)
      {
      case XMLStreamConstants.END_DOCUMENT:
         return;
         
      case XMLStreamConstants.CHARACTERS:
      case XMLStreamConstants.CDATA:
         if (reader.isWhiteSpace())
         {
            forceEndDocument();
            return;
         }
         break;
      default:
         break;
      }
      
      throw new ParseException("XMLPARSE_ENDDOC: Expecting END_DOCUMENT event but found event of type &1 at &2",
                               FndXmlStreamUtil.getEventTypeName(type),
                               reader.getLocation());
   }
   
   
   
   /**
    * Verifies that the current event is of type END_ELEMENT
    * and has the same name as elementName.
    */
   private void verifyEndElement(String elementName) throws ParseException
   {
      if (reader.getEventType() != XMLStreamConstants.END_ELEMENT)
         throw new ParseException("XMLPARSE_END: Expecting END_ELEMENT event but found event of type &1 at &2",
                                  FndXmlStreamUtil.getEventTypeName(reader.getEventType()),
                                  reader.getLocation());
      // The end tag name is compared with elementName only while debug is on; otherwise any
      // END_ELEMENT passes, so a mismatched closing name is not caught here.
      if (debug)
      {
         String currName = reader.getName().getLocalPart();
         if (!elementName.equals(currName))
            throw new ParseException("XMLPARSE_ENDNAME: Expecting END_ELEMENT name [&1] but found [&2] at &3",
                                     elementName, currName, reader.getLocation());
         debugEndElement(elementName);
      }
   }
   
   
   
   private String getXmlAttributeValue(QName name)
   {
      return reader.getAttributeValue(name);
   }
   
   
   
   /**
    * When both prefixes carry the attribute, the ifsrecord value wins.
    */
   private String getXmlAttributeValue(QName name1, QName name2)
   {
      String value = reader.getAttributeValue(name1);
      if (value != null)
         return value;
      return reader.getAttributeValue(name2);
   }
   
   
   
   
   
   /**
    * Gets the name of the current element.
    */
   private String getCurrentElementName()
   {
      QName qname = reader.getName();
      String name = qname.getLocalPart();
      // Case-insensitive mode also maps hyphens to underscores so names match attribute names,
      // e.g. "order-line" becomes "ORDER_LINE".
      if (!caseSensitive)
         name = name.toUpperCase().replace('-', '_');
      return name;
   }
   
   
   
   /**
    * Finds an attribute for record rec with name without any underscore characters.
    */
   private FndAttribute findAttributeWithoutUnderscores(FndAbstractRecord rec, String name)
   {
      int attributeCount = rec.getAttributeCount();
      if (name == null)
         return null;
      for(int i=0; i<attributeCount; i++)
      {
         FndAttribute attr = rec.getAttribute(i);
         String attributeName = attr.getName();
         // The element name keeps its underscores while the attribute name loses them, so
         // "ORDERNO" finds "ORDER_NO". The first match in attribute order wins.
         if (name.equals(attributeName) || name.equals(attributeName.replaceAll("_","")))
            return attr;
      }
      return null; // No matching attribute
   }
   
   
   
   /**
    * Sets the state of a record according to the state specified by attributes.
    */
   private void setRecordState(FndAbstractRecord rec)
   {
      // A missing state or "queried" gives a query record. An unrecognised value leaves the state
      // unchanged, and values are case sensitive.
      String s = getXmlAttributeValue(IFSRECORD_STATE, FNDAS_STATE);
      if (s == null || s.equals("queried"))
         rec.setState(FndRecordState.QUERY_RECORD, false);
      else if ("new".equals(s))
         rec.setState(FndRecordState.NEW_RECORD, false);
      else if ("modified".equals(s))
         rec.setState(FndRecordState.MODIFIED_RECORD, false);
      else if ("removed".equals(s))
         rec.setState(FndRecordState.REMOVED_RECORD, false);
   }
   
   
   
   private static void setAttributeValue(FndAttribute attr, String value) throws ParseException
   {
      // An absent XML attribute still marks the view attribute existent, with its value untouched.
      if (value != null)
         attr.parseString(value);
      else
         attr.setExistent();
   }
   
   
   
   /**
    * Sets some special attributes in an entity view when they are
    * defined as attributes in the type of the record.
    */
   private void setEntityViewAttributes(FndEntityView view) throws ParseException
   {
      setAttributeValue(view.createdBy, getXmlAttributeValue(IFSRECORD_CREATED_BY, FNDAS_CREATED_BY));
      setAttributeValue(view.createdDate, getXmlAttributeValue(IFSRECORD_CREATED_DATE, FNDAS_CREATED_DATE));
      setAttributeValue(view.objVersion, getXmlAttributeValue(IFSRECORD_OBJ_VERSION, FNDAS_OBJ_VERSION));
   }
   
   /**
    * Sets some special attributes in an entity lu view when they are
    * defined as attributes in the type of the record.
    */
   private void setLUEntityViewAttributes(FndLUEntityView view) throws ParseException
   {
      setAttributeValue(view.objId, getXmlAttributeValue(IFSRECORD_OBJ_ID, FNDAS_OBJ_ID));
      setAttributeValue(view.objVersion, getXmlAttributeValue(IFSRECORD_OBJ_VERSION, FNDAS_OBJ_VERSION));
   }
   

   private FndAttribute createNewAttribute(String attrName) throws ParseException
   {
      String dataType = getXmlAttributeValue(IFSRECORD_DATATYPE);
      if (dataType == null)
         return FndAttributeInternals.newAttribute(attrName);
      // An unknown type name is an error. A known type with no case below is rejected at the end.
      FndAttributeType type = FndAttributeType.toAttributeTypeForName(dataType);
      if (type == null)
         throw new ParseException("XMLPARSE_DATATYPE:Unknown data type [&1] for attribute &2 at &3",
                                  dataType, attrName, reader.getLocation());
      if (type == FndAttributeType.ALPHA)
         return new FndAlpha(attrName);
      if (type == FndAttributeType.BINARY)
         return new FndBinary(attrName);
      if (type == FndAttributeType.BOOLEAN)
         return new FndBoolean(attrName);
      if (type == FndAttributeType.DATE)
         return new FndDate(attrName);
      if (type == FndAttributeType.DECIMAL)
         return new FndDecimal(attrName);
      if (type == FndAttributeType.ENUMERATION)
         return new FndEnumeration(attrName);
      if (type == FndAttributeType.INTEGER)
         return new FndInteger(attrName);
      if (type == FndAttributeType.NUMBER)
         return new FndNumber(attrName);
      if (type == FndAttributeType.TEXT)
         return new FndText(attrName);
      if (type == FndAttributeType.TIME)
         return new FndTime(attrName);
      if (type == FndAttributeType.TIMESTAMP)
         return new FndTimestamp(attrName);
      if (type == FndAttributeType.AGGREGATE)
      {
         FndAggregate aggr = new FndAggregate(attrName);
         // The new aggregate gets an empty FndRecord so parseAggregateContents has a record to
         // fill.
         aggr.setRecord(new FndRecord());
         return aggr;
      }
      if (type == FndAttributeType.ARRAY)
         return new FndArray(attrName);
      throw new ParseException("XMLPARSE_ATTRTYPE:Unsupported attribute type [&1] for attribute &2 at &3",
                               type.getName(), attrName, reader.getLocation());
   }
   
   
}
