package ifs.fnd.record.serialization;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.IfsRuntimeException;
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

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;

/**
 * SAX handler that fills a given record, or in list mode a list of records, from XML. A stack
 * mirrors the element nesting, holding records, attributes and the SIMPLE_VALUE marker. Elements
 * in the SOAP envelope namespace never touch the stack, and everything inside the SOAP Header is
 * skipped.
 */
public class FndSAXEventHandler implements ContentHandler, ErrorHandler, LexicalHandler {

    private static final URI SOAP_URI;
    private String soapPrefix;
    private String soapPrefixWithColon;
    private String soapHeader;
    private boolean skipping;

    static {
        try {
            SOAP_URI = new URI("http://schemas.xmlsoap.org/soap/envelope/");
        } catch (URISyntaxException ex) {
            // A failure here makes the class unusable, so it is reported as a runtime exception.
            throw new IfsRuntimeException(ex, "SOAP_URI:Cannot initialize SOAP_URI");
        }
    }

    /**
     * Marker for one value element of a simple array, recognised by identity.
     */
    private static final Object SIMPLE_VALUE = new Object();

    private boolean caseSensitive = true;
    private boolean allowNewAttributes = false;
    private boolean parseManyRecords = false;
    private boolean ignoreUnderscores = false;
    private List<FndAbstractRecord> records;
    private FndAbstractRecord record;
    private String rootElementName;
    private Stack<Object> parseStack;
    private FndSimpleArrayParser.DestArray simpleArray;
    private int simpleArrayIndex;
    private int simpleArraySize;
    private FndAutoString charBuf;
    private boolean cdata;

    public FndSAXEventHandler(FndAbstractRecord record) {
        parseStack = new Stack<Object>();
        charBuf = new FndAutoString();
        this.record = record;
    }

    public void setCaseSensitive(boolean caseSens) {
        caseSensitive = caseSens;
    }

    public void parseListOfRecords() {
        parseManyRecords = true;
    }

    public void setRootElementName(String rootElementName) {
        this.rootElementName = rootElementName;
    }

    public List<FndAbstractRecord> getRecords() {
        return records;
    }

    public void setAllowNewAttributes(boolean allowNewAttributes) {
        this.allowNewAttributes = allowNewAttributes;
    }

    public void setIgnoreUnderscores(boolean ignoreUnderscores) {
        this.ignoreUnderscores = ignoreUnderscores;
    }

    private void push(FndAttribute attribute) {
        parseStack.push(attribute);
    }

    private void push(FndAbstractRecord record) {
        parseStack.push(record);
    }

    private void pushSimpleValue() {
        parseStack.push(SIMPLE_VALUE);
    }

    private Object pop() {
        return parseStack.pop();
    }

    private Object peek() {
        return parseStack.peek();
    }

    private boolean empty() {
        return parseStack.empty();
    }

    /**
     * Text is kept only while the top of the stack is an attribute or a simple-array value. Text
     * between child elements of a record is dropped. SAX may split one text node into several
     * calls, hence the append.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (skipping) {
            return;
        }
        if (!empty()) {
            Object obj = peek();
            if (obj instanceof FndAttribute || obj == SIMPLE_VALUE) {
                charBuf.append(ch, start, length);
            }
        }
    }

    public void endDocument() throws SAXException {
    }

    /**
     * SOAP-prefixed elements were never pushed, so their end must not pop. This check comes before
     * the skipping test so that the end of the Header can switch skipping off again.
     */
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if (soapPrefixWithColon != null && qName.startsWith(soapPrefixWithColon)) {
            if (qName.equals(soapHeader)) {
                skipping = false;
            }
            return;
        }

        if (skipping) {
            return;
        }
        // In list mode the wrapper root element was never pushed, so its end tag finds an empty
        // stack.
        if (parseManyRecords && empty()) {
            return;
        }
        Object obj = pop();
        try {
            if (obj instanceof FndText) {
                String value = charBuf.toString();
                // CDATA content of a text attribute is decoded as base64 holding UTF-8 text. The
                // flag is cleared so it applies to this one element only.
                if (cdata) {
                    cdata = false;
                    try {
                        value = new String(FndUtil.fromBase64Text(value), "UTF-8");
                    } catch (IOException ex) {
                        throw new SAXException(ex);
                    }
                }
                ((FndText) obj).parseXmlString(value);
            } else // Handle a simple array (type Text + element containers)

            if (obj == SIMPLE_VALUE) {
                // VALUE elements are not allowed without defined element type and count
                if (simpleArray == null) {
                    throw new SAXException("VALUE elements are not allowed in a simple array without specifided elementType and elementCount");
                }
                // The index counts VALUE elements already stored. With elementCount 3, indexes 0
                // to 2 are accepted and a fourth VALUE throws.
                if (simpleArrayIndex >= simpleArraySize) {
                    throw new SAXException("Too many values in simple array. Element index = " + simpleArrayIndex + ". Array size = " + simpleArraySize + ".");
                }
                String value = charBuf.toString();
                // An empty VALUE element stores a null entry rather than an empty string.
                if (value.length() == 0) {
                    value = null;
                }
                simpleArray.parseValue(simpleArrayIndex++, value);
            } else // Handle the end of a simple array
            if (obj instanceof FndSimpleArray) {
                FndSimpleArray array = (FndSimpleArray) obj;
                // The collected values are handed to the array. Clearing the buffer reference
                // makes any later VALUE without its own declaration fail.
                array.setValue(simpleArray);
                simpleArray = null;
            } else // Handle an attribute that is neither an array nor an aggregate
            if (obj instanceof FndAttribute && !((obj instanceof FndAbstractArray) || (obj instanceof FndAbstractAggregate))) {
                ((FndAttribute) obj).parseXmlString(charBuf.toString());
            } else if (parseManyRecords && obj instanceof FndAbstractRecord) {
                FndAbstractRecord rec = (FndAbstractRecord) obj;
                // Only records named like the template are collected. The template is then
                // replaced by a fresh instance so the next top-level element fills a new record.
                if (record.getName().equals(rec.getName())) {
                    records.add(rec);
                    record = rec.newInstance();
                }
            }
        } catch (IfsException ex) {
            throw new SAXException(ex);
        }
        // Cleared after every end tag so text never carries over into the next sibling.
        charBuf.clear();
    }

    public void endPrefixMapping(String prefix) {
        // Once the SOAP prefix goes out of scope, elements using it are handled as ordinary
        // elements again.
        if (soapPrefix != null && soapPrefix.equals(prefix)) {
            soapPrefix = null;
            soapPrefixWithColon = null;
            soapHeader = null;
        }
    }

    public void ignorableWhitespace(char[] ch, int start, int length) {
    }

    public void processingInstruction(String target, String data) {
    }

    public void setDocumentLocator(Locator locator) {
    }

    public void skippedEntity(String name) {
    }

    public void startDocument() throws SAXException {
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        if (soapPrefixWithColon != null && qName.startsWith(soapPrefixWithColon)) {
            if (qName.equals(soapHeader)) {
                skipping = true;
            }
            return;
        }

        if (skipping) {
            return;
        }

        String elementName = localName;
        // Without namespace processing the local name is empty, so the qualified name is used. A
        // null local name falls back the same way.
        if ("".equals(elementName) || elementName == null) {
            elementName = qName;
        }
        if (!caseSensitive) {
            // In case-insensitive mode "order-line" becomes "ORDER_LINE".
            elementName = elementName.toUpperCase().replace('-', '_');
        }

        charBuf.clear();

        // The first element in list mode is only a wrapper. It is checked against the root name,
        // but it is not pushed. With underscores ignored, a root name of "ORDER_LINES" also
        // accepts "ORDERLINES".
        if (parseManyRecords && records == null) {
            if (rootElementName != null && !(rootElementName.equals(elementName)) && (!(ignoreUnderscores) || !(rootElementName.replaceAll("_", "").equals(elementName)))) {
                throw new SAXException("Root element name mismatch: " + elementName + " != " + rootElementName);
            }
            records = new ArrayList<FndAbstractRecord>();
        } else if (empty()) {
            // Validate view name only if root is not a query record,
            // and allow ignoring of underscores and name validation.
            String recordName = (rootElementName != null && !parseManyRecords ? rootElementName : record.getName());
            // The root name check is skipped when new attributes are allowed or the root is a
            // query record. A null record name never matches.
            if (!allowNewAttributes) {
                if (!(record instanceof FndQueryRecord) && !elementName.equals(recordName) && (recordName == null || !ignoreUnderscores || !recordName.replaceAll("_", "").equals(elementName))) {
                    throw new SAXException("View name mismatch: " + elementName + " != " + recordName);
                }
            }
            if (record instanceof FndRecord) {
                // An unnamed record takes its name from the element.
                if (record.getName() == null || (record.getName() != null && record.getName().trim().length() == 0)) {
                    ((FndRecord) record).setName(elementName);
                }
            }
            try {
                if (record instanceof FndEntityView) {
                    handleEntityViewAttributes((FndEntityView) record, atts);
                } else if (record instanceof FndLUEntityView) {
                    handleLUEntityViewAttributes((FndLUEntityView) record, atts);
                } else {
                    handleRecordAttributes(record, atts);
                }
            } catch (ParseException ex) {
                throw new SAXException(ex);
            }
            push(record);
        } else {
            Object obj = peek();
            // Each child element of an array adds one new record, while a child of an aggregate
            // fills the aggregate's record, and the aggregate becomes set and existent.
            if ((obj instanceof FndAbstractArray) || (obj instanceof FndAbstractAggregate)) {
                FndAbstractRecord r = null;
                if (obj instanceof FndAbstractArray) {
                    FndAbstractArray v = (FndAbstractArray) obj;
                    //no name validation for elements of an Array
                    r = v.newRecord();
                    if (r instanceof FndRecord) {
                        if (r.getName() == null || (r.getName() != null && r.getName().trim().length() == 0)) {
                            ((FndRecord) r).setName(elementName);
                        }
                    }
                    // The record is marked non-existent before its state is read from the XML
                    // attributes.
                    r.setNonExistent();	//View on the Array
                    FndAttributeInternals.internalAdd(v, r, false);
                } else if (obj instanceof FndAbstractAggregate) {
                    r = FndAttributeInternals.internalGetRecord((FndAbstractAggregate) obj);
                    if (r instanceof FndRecord) {
                        if (r.getName() == null || (r.getName() != null && r.getName().trim().length() == 0)) {
                            ((FndRecord) r).setName(elementName);
                        }
                    }
                    r.setNonExistent();	//View in the Aggregate
                    FndAttributeInternals.internalSet((FndAbstractAggregate) obj);
                    ((FndAbstractAggregate) obj).setExistent();
                }

                try {
                    if (r instanceof FndEntityView) {
                        handleEntityViewAttributes((FndEntityView) r, atts);
                    } else if (r instanceof FndLUEntityView) {
                        handleLUEntityViewAttributes((FndLUEntityView) r, atts);
                    } else {
                        handleRecordAttributes(r, atts);
                    }
                } catch (ParseException ex) {
                    throw new SAXException(ex);
                }
                push(r);
            } else if (obj instanceof FndAbstractRecord) {
                // Lookup order: exact name, then the name compared to attribute names with
                // underscores removed, then the name without a "_LIST" suffix. After that, a new
                // attribute is created if allowed; otherwise parsing fails.
                FndAttribute attr = ((FndAbstractRecord) obj).getAttribute(elementName);
                if (attr == null && ignoreUnderscores) {
                    attr = findAttributeWithoutUnderscores((FndAbstractRecord) obj, elementName);
                }
                if (attr == null) {
                    boolean found = false;
                    // "LINES_LIST" maps to attribute LINES, but only if LINES is an aggregate or
                    // an array.
                    if (elementName.endsWith("_LIST")) {
                        String newName = elementName.substring(0, elementName.lastIndexOf("_LIST"));
                        attr = ((FndAbstractRecord) obj).getAttribute(newName);
                        if (attr == null && ignoreUnderscores) {
                            attr = findAttributeWithoutUnderscores((FndAbstractRecord) obj, newName);
                        }
                        if (attr != null && (attr.getType() == FndAttributeType.AGGREGATE || attr.getType() == FndAttributeType.ARRAY)) {
                            found = true;
                        }
                    }
                    if (!found) {
                        if (allowNewAttributes) {
                            // Without a declared data type a generic attribute is created. An
                            // unrecognised type name is rejected.
                            String dataType = atts.getValue("ifsrecord:datatype");
                            if (dataType == null) {
                                attr = FndAttributeInternals.newAttribute(elementName);
                            } else {
                                FndAttributeType type = FndAttributeType.toAttributeTypeForName(dataType);
                                if (type == null) {
                                    throw new SAXException("Unknown data type '" + dataType + "' for attribute '" + elementName + "'");
                                }

                                if (type == FndAttributeType.ALPHA) {
                                    attr = new FndAlpha(elementName);
                                } else if (type == FndAttributeType.BINARY) {
                                    attr = new FndBinary(elementName);
                                } else if (type == FndAttributeType.BOOLEAN) {
                                    attr = new FndBoolean(elementName);
                                } else if (type == FndAttributeType.DATE) {
                                    attr = new FndDate(elementName);
                                } else if (type == FndAttributeType.DECIMAL) {
                                    attr = new FndDecimal(elementName);
                                } else if (type == FndAttributeType.ENUMERATION) {
                                    attr = new FndEnumeration(elementName);
                                } else if (type == FndAttributeType.INTEGER) {
                                    attr = new FndInteger(elementName);
                                } else if (type == FndAttributeType.NUMBER) {
                                    attr = new FndNumber(elementName);
                                } else if (type == FndAttributeType.TEXT) {
                                    attr = new FndText(elementName);
                                } else if (type == FndAttributeType.TIME) {
                                    attr = new FndTime(elementName);
                                } else if (type == FndAttributeType.TIMESTAMP) {
                                    attr = new FndTimestamp(elementName);
                                } else if (type == FndAttributeType.AGGREGATE) {
                                    FndAggregate aggr = new FndAggregate(elementName);
                                    // A new aggregate gets an empty record so that its child
                                    // elements have something to fill.
                                    aggr.setRecord(new FndRecord());
                                    attr = aggr;
                                } else if (type == FndAttributeType.ARRAY) {
                                    attr = new FndArray(elementName);
                                } else {
                                    throw new SAXException("Unknown data type '" + dataType + "' for attribute '" + elementName + "'");
                                }
                            }
                            FndRecordInternals.add((FndAbstractRecord) obj, attr);
                        } else {
                            throw new SAXException("No attribute named " + elementName + " exists in record");
                        }
                    }
                }

                // An attribute present in the XML is existent and clean unless a dirty flag says
                // otherwise. The ifsrecord prefix wins over fndas. Any value other than "true"
                // (case ignored) means not dirty.
                attr.setExistent();
                attr.setDirty(false);
                String s = atts.getValue("ifsrecord:dirty");
                if (s == null) {
                    s = atts.getValue("fndas:dirty");
                }
                if (s != null) {
                    attr.setDirty(Boolean.valueOf(s).booleanValue());
                }
                push(attr);

                // Once I have pushed the SimpleArray, I should prepare it for incoming VALUE's...
                if (attr instanceof FndSimpleArray) {
                    try {
                        FndSimpleArray array = (FndSimpleArray) attr;
                        String elementType = atts.getValue("elementType");
                        String elementCount = atts.getValue("elementCount");
                        if (elementType != null && elementCount != null) {
                            simpleArray = array.createDestArray(elementType);
                            simpleArray.setElementType(elementType);
                            int size;
                            try {
                                size = Integer.parseInt(elementCount);
                            } catch (NumberFormatException ex) {
                                throw new SAXException("Invalid elementCount '" + elementCount + "' in simple array", ex);
                            }
                            if (size < 0) {
                                throw new SAXException("Invalid elementCount '" + elementCount + "' in simple array");
                            }
                            simpleArraySize = size;
                            simpleArray.setSize(simpleArraySize);
                            simpleArrayIndex = 0;
                        } else {
                            simpleArray = null;
                        }
                    } catch (ParseException ex) {
                        throw new SAXException(ex);
                    }
                }
            } else if (obj instanceof FndSimpleArray) {
                pushSimpleValue();
            }
        }
    }

    /**
     * Only the attribute names have underscores removed, so the name "ORDERNO" finds attribute
     * ORDER_NO. A null name finds nothing.
     */
    private FndAttribute findAttributeWithoutUnderscores(FndAbstractRecord record, String name) {
        int attributeCount = record.getAttributeCount();
        if (name == null) {
            return null;
        }
        for (int i = 0; i < attributeCount; i++) {
            FndAttribute attr = record.getAttribute(i);
            String attributeName = attr.getName();
            if (name.equals(attributeName) || name.equals(attributeName.replaceAll("_", ""))) {
                return attr;
            }
        }
        return null;
    }

    /**
     * A missing state attribute means a queried record. An unrecognised state value leaves the
     * record's state unchanged. The ifsrecord prefix wins over fndas.
     */
    private void handleRecordAttributes(FndAbstractRecord r, Attributes atts) {
        String s = atts.getValue("ifsrecord:state");
        if (s == null) {
            s = atts.getValue("fndas:state");
        }
        if (s != null) {
            if ("queried".equals(s)) {
                r.setState(FndRecordState.QUERY_RECORD);
            } else if ("new".equals(s)) {
                r.setState(FndRecordState.NEW_RECORD);
            } else if ("modified".equals(s)) {
                r.setState(FndRecordState.MODIFIED_RECORD);
            } else if ("removed".equals(s)) {
                r.setState(FndRecordState.REMOVED_RECORD);
            }
        } else {
            r.setState(FndRecordState.QUERY_RECORD);
        }
    }

    /**
     * System columns given as XML attributes are parsed and marked clean. Absent ones are still
     * marked existent.
     */
    private void handleEntityViewAttributes(FndEntityView v, Attributes atts) throws ParseException {
        handleRecordAttributes(v, atts);

        String val = atts.getValue("ifsrecord:CREATED_BY");
        if (val == null) {
            val = atts.getValue("fndas:CREATED_BY");
        }
        if (val != null) {
            v.createdBy.parseString(val);
            v.createdBy.setDirty(false);
        } else {
            v.createdBy.setExistent();
        }

        val = atts.getValue("ifsrecord:CREATED_DATE");
        if (val == null) {
            val = atts.getValue("fndas:CREATED_DATE");
        }
        if (val != null) {
            v.createdDate.parseString(val);
            v.createdDate.setDirty(false);
        } else {
            v.createdDate.setExistent();
        }

        val = atts.getValue("ifsrecord:OBJ_VERSION");
        if (val == null) {
            val = atts.getValue("fndas:OBJ_VERSION");
        }
        if (val != null) {
            v.objVersion.parseXmlString(val);
            v.objVersion.setDirty(false);
        } else {
            v.objVersion.setExistent();
        }
    }

    private void handleLUEntityViewAttributes(FndLUEntityView v, Attributes atts) throws ParseException {
        handleRecordAttributes(v, atts);

        String val = atts.getValue("ifsrecord:OBJ_ID");
        if (val == null) {
            val = atts.getValue("fndas:OBJ_ID");
        }
        if (val != null) {
            v.objId.parseString(val);
            v.objId.setDirty(false);
        } else {
            v.objId.setExistent();
        }

        val = atts.getValue("ifsrecord:OBJ_VERSION");
        if (val == null) {
            val = atts.getValue("fndas:OBJ_VERSION");
        }
        if (val != null) {
            v.objVersion.parseXmlString(val);
            v.objVersion.setDirty(false);
        } else {
            v.objVersion.setExistent();
        }
    }

    /**
     * URIs are compared as URI objects, so any prefix bound to the SOAP envelope namespace turns
     * on SOAP handling. Any namespace URI that cannot be parsed aborts parsing.
     */
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        try {
            if (new URI(uri).equals(SOAP_URI)) {
                soapPrefix = prefix;
                soapPrefixWithColon = prefix + ":";
                soapHeader = prefix + ":Header";
            }
        } catch (URISyntaxException ex) {
            throw new SAXException(ex);
        }
    }

    // error handler methods
    public void error(SAXParseException exception) {
    }

    /**
     * Only fatal errors stop parsing; errors and warnings are ignored.
     */
    public void fatalError(SAXParseException exception) throws SAXParseException {
        throw exception;
    }

    public void warning(SAXParseException exception) {
    }

    // lexical handler methods
    public void startDTD(String name, String publicId, String systemId) throws SAXException {
    }

    public void endDTD() throws SAXException {
    }

    public void startEntity(String name) throws SAXException {
    }

    public void endEntity(String name) throws SAXException {
    }

    /**
     * The CDATA flag is set only when the current element is a text attribute.
     */
    public void startCDATA() throws SAXException {
        if (skipping) {
            return;
        }
        Object obj = peek();
        if (obj instanceof FndText) {
            cdata = true;
        }
    }

    public void endCDATA() throws SAXException {
    }

    public void comment(char[] ch, int start, int length) throws SAXException {
    }
}
