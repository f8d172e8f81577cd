/*
 * Converts records and record arrays to UTF-8 XML bytes and parses XML back into them. It also
 * fills records with sample values to build example documents, and writes XSD schemas that
 * describe a record's structure. Every formatting overload ends in a helper that builds a byte
 * buffer, an FndXmlWriter and an FndXmlRecordFormatter, configures them, formats, and closes the
 * writer before taking the bytes. Parsing overloads wrap byte arrays in streams and drive an
 * FndXmlRecordParser set up the same way. Example and schema generation recurse through nested
 * arrays and aggregates, using a stack of enclosing view names to limit how deep a self-nesting
 * view is expanded.
 */
package ifs.fnd.record.serialization;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.record.FndAbstractAggregate;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractDate;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAbstractText;
import ifs.fnd.record.FndAggregate;
import ifs.fnd.record.FndArray;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndBinary;
import ifs.fnd.record.FndBoolean;
import ifs.fnd.record.FndDate;
import ifs.fnd.record.FndDecimal;
import ifs.fnd.record.FndEnumeration;
import ifs.fnd.record.FndEnumerationView;
import ifs.fnd.record.FndGuid;
import ifs.fnd.record.FndInteger;
import ifs.fnd.record.FndNumber;
import ifs.fnd.record.FndRecordFieldMeta;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndSimpleArray;
import ifs.fnd.record.FndTime;
import ifs.fnd.record.FndTimestamp;
import ifs.fnd.record.FndValidationAttributeMeta;
import ifs.fnd.record.FndValidationMeta;
import ifs.fnd.service.IfsProperties;
import ifs.fnd.sf.storage.FndTermDefinitionStorage;
import ifs.fnd.util.Str;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * Holds only static methods and one constant, and its constructor is private. No state is kept
 * between calls: each call builds its own buffer, writer, formatter or parser.
 */
public final class FndXmlUtil {
    // Constants ==================================================================================
    private static final int INITIAL_STAX_BUFFER_SIZE = 512;

    // Construction ===============================================================================

    // Prevent construction:

    private FndXmlUtil() {
    }

    // Formatting =================================================================================

    // Basic formatting:

    public static byte[] formatRecord(FndAbstractRecord record)
        throws ParseException
    {
        // Defaults are full record information (FLAG_ALL_INFO), no default namespace and no
        // direction. The casts on the nulls pick the four-argument boolean overload instead of an
        // ambiguous one.
        return formatRecord(record, true, (String) null, (FndRecordFormat.Direction) null);
    }

    /**
     * A true flag maps to FLAG_ALL_INFO further down and false maps to no flags at all, so the
     * choice is all record attributes or none.
     */
    public static byte[] formatRecord(FndAbstractRecord record, boolean addRecordAttributes)
        throws ParseException
    {
        return formatRecord(record, addRecordAttributes, (String) null, (FndRecordFormat.Direction) null);
    }

    public static byte[] formatRecord(FndAbstractRecord record, int flags)
        throws ParseException
    {
        // The caller's flag bits go to the formatter unchanged, skipping the boolean-to-flags
        // mapping the other overloads use. This is the overload for combining FndXmlSerializer
        // flags other than FLAG_ALL_INFO.
        return privateFormatRecord(record, flags, null, null, false);
    }

    public static byte[] formatRecord(FndAbstractRecord record, boolean addRecordAttributes, FndRecordFormat.Direction direction)
        throws ParseException
    {
        // A direction lets the formatter filter or name content for a request or a response, while
        // the namespace stays null.
        return formatRecord(record, addRecordAttributes, (String) null, direction);
    }

    public static byte[] formatRecord(FndAbstractRecord record, int flags, FndRecordFormat.Direction direction)
        throws ParseException
    {
        return privateFormatRecord(record, flags, null, direction, false);
    }

    public static byte[] formatRecord(FndAbstractRecord record, String namespace, FndRecordFormat.Direction direction)
        throws ParseException
    {
        // Keeps full record information and passes the caller's namespace on to the formatter as
        // its default namespace.
        return formatRecord(record, true, namespace, direction);
    }

    public static byte[] formatRecord(FndAbstractRecord record, String namespace)
        throws ParseException
    {
        return formatRecord(record, true, namespace, (FndRecordFormat.Direction) null);
    }

    public static byte[] formatRecord(FndAbstractRecord record, FndRecordFormat.Direction direction)
        throws ParseException
    {
        return formatRecord(record, true, (String) null, direction);
    }

    // With all parameters:

    public static byte[] formatRecord(FndAbstractRecord record, boolean addRecordAttributes, String namespace, FndRecordFormat.Direction direction)
        throws ParseException
    {
        // Every boolean-based formatRecord overload converges here: true becomes FLAG_ALL_INFO and
        // false becomes 0. The last argument is false, so records are not destroyed; the
        // formatAndDestroyRecord family reaches the same helper with true.
        return privateFormatRecord(record, addRecordAttributes ? FndXmlSerializer.FLAG_ALL_INFO : 0, namespace, direction, false);
    }

    // Implementation:

    private static byte[] privateFormatRecord(FndAbstractRecord record, int flags, String namespace, FndRecordFormat.Direction direction, boolean destroyFormattedRecords)
        throws ParseException
    {
        // A single delegation shared by both the formatRecord and formatAndDestroyRecord families,
        // which differ only in the final boolean.
        return privateFormatRecordStax(record, flags, namespace, direction, destroyFormattedRecords);
    }

    private static byte[] privateFormatRecordStax(FndAbstractRecord record, int flags, String namespace, FndRecordFormat.Direction direction, boolean destroyFormattedRecords)
        throws ParseException
    {
        // The buffer starts with 512 bytes of capacity. The same initial size is used for arrays
        // and schemas.
        FndByteBufferOutputStream out = new FndByteBufferOutputStream(INITIAL_STAX_BUFFER_SIZE);
        // The writer encodes in UTF-8. The schema string variants decode with the same charset, so
        // bytes and strings agree.
        FndXmlWriter writer = new FndXmlWriter(out, "UTF-8");
        FndXmlRecordFormatter formatter = new FndXmlRecordFormatter(writer);
        // All four settings are applied before the single formatRecord call below, which formats
        // the whole record in one pass.
        formatter.setFlags(flags);
        formatter.setDefaultNamespace(namespace);
        formatter.setDirection(direction);
        formatter.setDestroyFormattedRecords(destroyFormattedRecords);
        formatter.formatRecord(record);
        // The writer is closed before the bytes are read, so the document is complete when
        // getBytes is called.
        writer.close();
        return out.getBytes();
    }

    // Format record array:

    public static byte[] formatRecordArray(FndAbstractArray array, boolean addRecordAttributes, String namespace, FndRecordFormat.Direction direction)
        throws ParseException
    {
        // Same boolean-to-flags mapping as formatRecord: true gives FLAG_ALL_INFO and false gives
        // 0.
        return formatRecordArray(array, addRecordAttributes ? FndXmlSerializer.FLAG_ALL_INFO : 0, namespace, direction);
    }

    public static byte[] formatRecordArray(FndAbstractArray array, int flags, String namespace, FndRecordFormat.Direction direction)
        throws ParseException
    {
        // Records are not destroyed here; formatAndDestroyRecordArray reaches the same helper with
        // true.
        return privateFormatRecordArray(array, flags, namespace, direction, false);
    }

    private static byte[] privateFormatRecordArray(FndAbstractArray array, int flags, String namespace, FndRecordFormat.Direction direction, boolean destroyFormattedRecords)
        throws ParseException
    {
        return privateFormatRecordArrayStax(array, flags, namespace, direction, destroyFormattedRecords);
    }

    /**
     * Mirrors privateFormatRecordStax step for step but calls formatArray, so the array itself is
     * the document root rather than a single record.
     */
    private static byte[] privateFormatRecordArrayStax(FndAbstractArray array, int flags, String namespace, FndRecordFormat.Direction direction, boolean destroyFormattedRecords)
        throws ParseException
    {
        FndByteBufferOutputStream out = new FndByteBufferOutputStream(INITIAL_STAX_BUFFER_SIZE);
        FndXmlWriter writer = new FndXmlWriter(out, "UTF-8");
        FndXmlRecordFormatter formatter = new FndXmlRecordFormatter(writer);
        formatter.setFlags(flags);
        formatter.setDefaultNamespace(namespace);
        formatter.setDirection(direction);
        formatter.setDestroyFormattedRecords(destroyFormattedRecords);
        formatter.formatArray(array);
        writer.close();
        return out.getBytes();
    }

    // Parsing ====================================================================================

    // Public parsing API:

    public static void parseRecordArray(InputStream data, FndAbstractArray array, boolean allowNewAttributes, FndRecordFormat.Direction direction)
      throws ParseException, SystemException
    {
        // Only direction and allowNewAttributes are set for arrays. Case sensitivity and
        // underscore handling keep whatever defaults FndXmlRecordParser has.
        parseRecordArrayStax(data, array, allowNewAttributes, direction);
    }

    private  static void parseRecordArrayStax(InputStream data, FndAbstractArray array, boolean allowNewAttributes, FndRecordFormat.Direction direction)
      throws ParseException, SystemException
    {
        // The reader wraps the caller's stream. The parser fills the given array in place and
        // nothing is returned; the reader is closed after parsing finishes.
        FndXmlReader reader = new FndXmlReader(data);
        FndXmlRecordParser parser = new FndXmlRecordParser(reader);
        parser.setDirection(direction);
        parser.setAllowNewAttributes(allowNewAttributes);
        parser.parseArray(array);
        reader.close();
    }

    public static void parseRecordArray(byte[] data, FndAbstractArray array, boolean allowNewAttributes, FndRecordFormat.Direction direction)
        throws ParseException, SystemException
    {
        // A byte array is wrapped in a ByteArrayInputStream so that byte and stream callers share
        // one parsing path.
        parseRecordArray(new ByteArrayInputStream(data), array, allowNewAttributes, direction);
    }

    // Parse a single-record contents:
    
    public static void parseRecord(byte[] data, FndAbstractRecord record)
        throws ParseException, SystemException
    {
        // Defaults are case-sensitive matching and no new attributes, with underscores kept
        // significant and no direction.
        parseRecord(new ByteArrayInputStream(data), record, true, false);
    }

    public static void parseRecord(byte[] data, FndAbstractRecord record, FndRecordFormat.Direction direction)
        throws ParseException, SystemException
    {
        // Case-sensitive, no new attributes, underscores significant, and only the direction
        // supplied by the caller.
        parseRecord(new ByteArrayInputStream(data), record, true, false, false, direction);
    }

    public static void parseRecord(byte[] data, FndAbstractRecord record, boolean allowNewAttributes)
        throws ParseException, SystemException
    {
        // The caller chooses only whether unknown elements may be added as new attributes;
        // matching stays case-sensitive.
        parseRecord(new ByteArrayInputStream(data), record, true, allowNewAttributes);
    }

    public static void parseRecord(InputStream data, FndAbstractRecord record, boolean caseSensitive)
        throws ParseException, SystemException
    {
        // New attributes are not allowed; only the case sensitivity comes from the caller.
        parseRecord(data, record, caseSensitive, false);
    }

    public static void parseRecord(InputStream data, FndAbstractRecord record, boolean caseSensitive, boolean allowNewAttributes)
        throws ParseException, SystemException
    {
        // Fills in the remaining defaults: underscores are not ignored and there is no direction.
        parseRecord(data, record, caseSensitive, allowNewAttributes, false, null);
    }

    public static void parseRecord(InputStream data, FndAbstractRecord record, boolean caseSensitive, boolean allowNewAttributes, boolean ignoreUnderscores, FndRecordFormat.Direction direction)
        throws ParseException, SystemException
    {
        // Every single-record parse overload converges here with all four options set explicitly.
        parseRecordStax(data, record, caseSensitive, allowNewAttributes, ignoreUnderscores, direction);
    }

    private static void parseRecordStax(InputStream data, FndAbstractRecord record, boolean caseSensitive, boolean allowNewAttributes, boolean ignoreUnderscores, FndRecordFormat.Direction direction)
        throws ParseException, SystemException
    {
        FndXmlReader reader = new FndXmlReader(data);
        FndXmlRecordParser parser = new FndXmlRecordParser(reader);
        // All four options are set on the parser before parseRecord runs, because parsing happens
        // in that one call.
        parser.setCaseSensitive(caseSensitive);
        parser.setDirection(direction);
        parser.setIgnoreUnderscores(ignoreUnderscores);
        parser.setAllowNewAttributes(allowNewAttributes);
        // Parsing writes into the record passed by the caller rather than creating a new one.
        parser.parseRecord(record);
        reader.close();
    }

    // Example XML generation =====================================================================

    // Main method:

    public static byte[] generateXmlExample(FndAbstractRecord record, String namespace)
        throws IfsException
    {
        // The caller's record is changed in place with sample values. It is then formatted with no
        // flags, so the example shows data without record attributes.
        populateExampleData(record, new Stack<String>());
        return formatRecord(record, false, namespace, (FndRecordFormat.Direction) null);
    }

    public static byte[] generateXmlExampleForQuery(FndAbstractRecord record, String namespace)
        throws IfsException
    {
        // The record is populated like any other, so RESULT is first filled with one sample row
        // like every nested array.
        populateExampleData(record, new Stack<String>());
        // The cast requires RESULT to be an array attribute. It is marked non-existent only after
        // population, so the example is formatted with RESULT in that state.
        FndAbstractArray result = (FndAbstractArray) record.getAttribute("RESULT");
        result.setNonExistent();
        return formatRecord(record, false, namespace, (FndRecordFormat.Direction) null);
    }

    public static byte[] generateXmlExampleForArray(FndAbstractArray array, FndAbstractRecord record, String namespace)
        throws IfsException
    {
        // The record is populated once before it is added, so both array entries come from the
        // same populated record.
        populateExampleData(record, new Stack<String>());
        // The same record is passed to internalAdd twice, giving the example array two entries.
        FndAttributeInternals.internalAdd(array, record);
        FndAttributeInternals.internalAdd(array, record);
        // The array is formatted as the document root without record attributes, like the
        // single-record examples.
        return formatRecordArray(array, false, namespace, (FndRecordFormat.Direction) null);
    }

    public static byte[] generateXmlExample(FndAbstractRecord record, String namespace, FndRecordFormat.Direction direction)
        throws IfsException
    {
        populateExampleData(record, new Stack<String>());
        // Same as the two-argument example, except the formatter receives a direction for request
        // or response output.
        return formatRecord(record, false, namespace, direction);
    }

    // Example data population:

    public static void populateExampleData(FndAbstractRecord record)
        throws IfsException
    {
        // Public entry point that starts recursion with an empty stack of enclosing view names.
        populateExampleData(record, new Stack<String>());
    }

    /**
     * Assigns a fixed sample value to each attribute by type, visiting attributes by index. The
     * first matching instanceof branch wins, so an attribute that fits an earlier test never
     * reaches a later one. Attributes matching no branch are left unchanged. Nested arrays and
     * aggregates recurse with the stack tracking the enclosing views.
     */
    private static void populateExampleData(FndAbstractRecord rec, Stack<String> stack)
        throws IfsException
    {
        int attrCount = rec.getAttributeCount();

        for (int i = 0; i < attrCount; i++) {
            FndAttribute attr = rec.getAttribute(i);

            if (attr instanceof FndAbstractDate) {
                try {
                    // A fixed pattern and Locale.US make the parse independent of the default
                    // locale. If parsing fails, the attribute is set to null instead of aborting.
                    FndAttributeInternals.internalSetValue(attr, new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.US).parse("2005-09-18-09:01:01"));
                } catch (java.text.ParseException ex) {
                    FndAttributeInternals.internalSetValue(attr, null);
                }
            } else if (attr instanceof FndEnumeration) {
                try {
                    // getMethod finds only a public no-argument method. invoke is given null as
                    // the receiver, so toEnumerationView must be static on the attribute's runtime
                    // class.
                    Method method = attr.getClass().getMethod("toEnumerationView");
                    FndEnumerationView enumView = (FndEnumerationView) method.invoke(null);

                    // Only the first value's id is used. A null view, null value list or empty
                    // list leaves the attribute null.
                    if (enumView != null && enumView.values != null && enumView.values.size() > 0) {
                        ((FndEnumeration) attr).parseString(enumView.values.get(0).id.getValue());
                    } else {
                        FndAttributeInternals.internalSetValue(attr, null);
                    }
                } catch (NoSuchMethodException e) {
                    FndAttributeInternals.internalSetValue(attr, null);
                } catch (ParseException e) {
                    FndAttributeInternals.internalSetValue(attr, null);
                } catch (InvocationTargetException e) {
                    FndAttributeInternals.internalSetValue(attr, null);
                } catch (IllegalAccessException e) {
                    FndAttributeInternals.internalSetValue(attr, null);
                }

            } else if (attr instanceof FndGuid) {
                // A fixed string constant is used as the sample identifier for every GUID
                // attribute.
                FndAttributeInternals.internalSetValue(attr, "491ef749131f0611bab32fa60950b06098e1");
            } else if (attr instanceof FndAbstractText) {
                // The declared length limits the sample so it stays within the text limit. A
                // negative or missing length is treated like a long field.
                int len = attr.getMeta().getLength();

                // Any length outside 0..3 becomes 3. For example, a length of 2 gives "AB", while
                // 10 or -1 gives "ABC".
                if (len < 0 || len > 3) {
                    len = 3;
                }

                FndAttributeInternals.internalSetValue(attr, "ABC".substring(0, len));
            } else if (attr instanceof FndDecimal) {
                // BigDecimal.valueOf goes through the double's string form, so the value is
                // exactly 3.14 rather than the long binary expansion new BigDecimal(3.14) would
                // produce.
                FndAttributeInternals.internalSetValue(attr, BigDecimal.valueOf(3.14));
            } else if (attr instanceof FndInteger) {
                // Boxed to Integer; a Double is used for FndNumber in the next branch.
                FndAttributeInternals.internalSetValue(attr, 42);
            } else if (attr instanceof FndNumber) {
                FndAttributeInternals.internalSetValue(attr, 3.14);
            } else if (attr instanceof FndSimpleArray) {            	
            	FndSimpleArray arr = (FndSimpleArray)attr;              
                // Element types are compared by reference to the FndSimpleArray constants. A type
                // that matches none of the six leaves the array unset.
                FndSimpleArray.ElementType elemType = arr.getElementType();                    
            	if (elemType == FndSimpleArray.LONG) {
            		// Includes a negative value, a zero and a repeated value, so the example
            		// covers signs and duplicates.
            		arr.setLongArray(new long[]{1,2,3123,44,44,-4,0}); 
            	}
            	else if (elemType == FndSimpleArray.DOUBLE) {
            		arr.setDoubleArray(new double[]{1.5,2.5,3.5});
            	}
            	else if (elemType == FndSimpleArray.STRING) {
            		// The null entry shows how a missing element is written.
            		arr.setStringArray(new String[]{"abc", "def", null, "xyz"});
            	}
            	else if (elemType == FndSimpleArray.DATE) {
            		// Uses the current time, so example output with date arrays differs between
            		// runs; the trailing null shows an absent element.
            		arr.setDateArray(new Date[]{new Date(), new Date(), null});
            	}
            	else if (elemType == FndSimpleArray.BINARY) {
            		// Element arrays of different lengths plus a null entry cover varied and
            		// missing binary elements.
            		arr.setBinaryArray(new byte[][]{{1,2,3,5,5,5,5}, {0,0,0}, null});
            	}
            	else if (elemType == FndSimpleArray.BOOLEAN) {
            		arr.setBooleanArray(new boolean[]{true, false, false});
            	}                
            } else if (attr instanceof FndBinary) {
                // A fixed eight-byte array is the sample for every binary attribute.
                FndAttributeInternals.internalSetValue(attr, new byte[] { 'C', 'A', 'F', 'E', 'B', 'A', 'B', 'E' });
            } else if (attr instanceof FndBoolean) {
                FndAttributeInternals.internalSetValue(attr, Boolean.TRUE);
            } else if (attr instanceof FndAbstractArray || attr instanceof FndAbstractAggregate) {
                // The name comes from the enclosing record's meta, not the nested attribute's, and
                // is qualified with the package and a dot when one exists. For example, package P
                // and type T give "P.T", and a null package gives "T".
                FndRecordMeta meta = rec.getMeta();
                String viewName = (meta.getPackage() != null ? meta.getPackage() + "." : "") + meta.getType();

                // Count how many times this view already occurs on the stack
                int loopCount = 0;
                // Counts how often this enclosing view already occurs on the path from the top
                // record. The raw Iterator needs the cast to String.
                Iterator itr = stack.iterator();
                while (itr.hasNext()) {
                    String s = (String) itr.next();
                    if (s != null && s.equals(viewName)) {
                        loopCount++;
                    }
                }

                // The depth limit: for a view that holds an array of itself, the top call sees 0,
                // the next sees 1 and expands again, and the third sees 2 and stops. So the top
                // record and two nested levels are filled.
                if (loopCount < 2) {
                    FndAbstractRecord subRec = null;

                    if (attr instanceof FndAbstractArray) {
                        FndAbstractArray array = (FndAbstractArray) attr;
                        // newRecord supplies an empty row of the array's record type. It is added
                        // first and filled afterwards by the recursive call.
                        subRec = array.newRecord();
						FndAttributeInternals.internalAdd(array,  subRec);
						
                    }

                    if (attr instanceof FndAbstractAggregate) {
                        FndAbstractAggregate aggr = (FndAbstractAggregate) attr;                        
                        // Aggregates get their template record attached with internalSetRecord,
                        // and that record is then filled recursively.
                        subRec = FndAttributeInternals.getTemplateRecord(aggr);
						FndAttributeInternals.internalSetRecord(aggr, subRec);
                    }

                    // The view is pushed only for the recursive call and popped right after, so
                    // the stack holds only the current path and sibling attributes see the same
                    // depth.
                    if (subRec != null) {
                        stack.push(viewName);
                        populateExampleData(subRec, stack);
                        stack.pop();
                    }
                } else {
                    // Beyond the depth limit the nested array or aggregate is set to null, which
                    // ends the example at that level.
                    FndAttributeInternals.internalSetValue(attr, null);
                }
            }
        }
    }

    // Schema generation ==========================================================================

    public static byte[] generateXsdSchema(FndAbstractRecord rec, FndValidationMeta validation, boolean omitXmlDeclaration, String namespace, FndRecordFormat.Direction direction)
        throws IfsException, UnsupportedEncodingException
    {
        // Non-query form: every attribute, including any named RESULT, appears in the top-level
        // element.
        return privateGenerateXsdSchema(rec, validation, omitXmlDeclaration, namespace, direction, false);
    }

    public static byte[] generateXsdSchema(FndAbstractRecord rec, FndValidationMeta validation, boolean omitXmlDeclaration, String namespace, FndRecordFormat.Direction direction, boolean query)
        throws IfsException
    {
        // The query flag affects only the top-level view; nested views are always generated with
        // query false.
        return privateGenerateXsdSchema(rec, validation, omitXmlDeclaration, namespace, direction, query);
    }

    public static byte[] generateXsdSchemaForQuery(FndAbstractRecord rec, FndValidationMeta validation, boolean omitXmlDeclaration, String namespace, FndRecordFormat.Direction direction)
        throws IfsException, UnsupportedEncodingException
    {
        // A query schema leaves out the RESULT attribute of the top-level record.
        return privateGenerateXsdSchema(rec, validation, omitXmlDeclaration, namespace, direction, true);
    }

    public static byte[] generateXsdSchemaForArray(FndAbstractRecord rec, FndValidationMeta validation, boolean omitXmlDeclaration, String namespace, FndRecordFormat.Direction direction)
        throws IfsException, UnsupportedEncodingException
    {
        // Produces a schema whose root element is a list of the record's element instead of a
        // single one.
        return privateGenerateXsdSchemaForArray(rec, validation, omitXmlDeclaration, namespace, direction);
    }

    // Versions that return a string instead of a byte array
    public static String generateXsdSchemaAsString(FndAbstractRecord rec, FndValidationMeta validation, boolean omitXmlDeclaration, String namespace, FndRecordFormat.Direction direction, boolean query)
        throws IfsException
    {
        try {
            // The bytes are decoded with UTF-8, the same charset the writer encoded them with.
            byte[] doc = privateGenerateXsdSchema(rec, validation, omitXmlDeclaration, namespace, direction, query);
            return new String(doc, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // A checked encoding failure is rethrown as a SystemException with a message key and
            // the cause.
            throw new SystemException(e, "XSDVIEW:Cannot generate XSD schema for view: &1", e.getMessage());
        }
    }

    public static String generateXsdSchemaForArrayAsString(FndAbstractRecord rec, FndValidationMeta validation, boolean omitXmlDeclaration, String namespace, FndRecordFormat.Direction direction)
        throws IfsException
    {
        try {
            byte[] doc = privateGenerateXsdSchemaForArray(rec, validation, omitXmlDeclaration, namespace, direction);
            return new String(doc, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SystemException(e, "XSDARRAY:Cannot generate XSD schema for array: &1", e.getMessage());
        }
    }

    private static byte[] privateGenerateXsdSchema(FndAbstractRecord rec, FndValidationMeta validation, boolean omitXmlDeclaration, String namespace, FndRecordFormat.Direction direction, boolean query)
        throws IfsException
    {
        // Declared outside the try so the buffer can still be read after it; a ParseException
        // during writing becomes a SystemException.
        FndByteBufferOutputStream out = null;

        try {
            // Schema initialization: ---------------------------------------------------------------
            out = new FndByteBufferOutputStream(INITIAL_STAX_BUFFER_SIZE);
            // The third argument lets the caller leave out the XML declaration.
            FndXmlWriter writer = new FndXmlWriter(out, "UTF-8", omitXmlDeclaration);
            FndXmlRecordFormatter formatter = new FndXmlRecordFormatter(writer);

            // The formatter adds no default namespaces of its own; the xs:schema element declares
            // the namespaces itself.
            formatter.setAddDefaultNamespaces(false);
            formatter.setDirection(direction);

            // All schema output goes through this serializer. generateXsdSchemaForView and
            // directionMatches query it for the direction.
            FndXmlSerializer xml = new FndXmlStreamSerializer(writer, formatter);
            // A null namespace gives a name derived from the view. Otherwise the fixed URN prefix
            // is followed by the caller's namespace, so "orders" gives the prefix plus "orders".
            String schemaName = (namespace == null ? getSchemaNameForView(rec, direction) : "urn:vendor-example:schemas:" + namespace);
            FndXmlElementAttributeList attrs = new FndXmlElementAttributeList();
            attrs.add("targetNamespace", schemaName);
            attrs.add("xmlns:xs", "http://www.w3.org/2001/XMLSchema");
            // The default namespace equals the target namespace, so unprefixed element names in
            // the schema belong to the schema being defined.
            attrs.add("xmlns", schemaName);
            // Per XSD rules, qualified local elements are in the target namespace, while
            // unqualified attributes have no namespace.
            attrs.add("elementFormDefault", "qualified");
            attrs.add("attributeFormDefault", "unqualified");

            // Schema document: ---------------------------------------------------------------------
            xml.startElement("xs:schema", attrs); attrs.clear(); xml.newLine();
            generateXsdSchemaForView(rec, validation, xml, attrs, new Stack<String>(), query);
            xml.endElement("xs:schema");
            // Closed inside the try so a failure while finishing output becomes the same
            // SystemException.
            writer.close();

        } catch (ParseException e) {
            throw new SystemException(e, "XSDSCHEMAVIEW:Cannot generate XSD schema for view: &1", e.getMessage());
        }
        return out.getBytes();
    }

    /**
     * Private implementation of generateXsdSchemaForArray().
     */

    private static byte[] privateGenerateXsdSchemaForArray(FndAbstractRecord rec, FndValidationMeta validation, boolean omitXmlDeclaration, String namespace, FndRecordFormat.Direction direction)
        throws IfsException
    {
        FndByteBufferOutputStream out = null;

        try {
            // Schema initialization: ---------------------------------------------------------------
            out = new FndByteBufferOutputStream(INITIAL_STAX_BUFFER_SIZE);
            FndXmlWriter writer = new FndXmlWriter(out, "UTF-8", omitXmlDeclaration);
            FndXmlRecordFormatter formatter = new FndXmlRecordFormatter(writer);

            formatter.setAddDefaultNamespaces(false);
            formatter.setDirection(direction);

            FndXmlSerializer xml = new FndXmlStreamSerializer(writer, formatter);
            String schemaName = (namespace == null ? getSchemaNameForView(rec, direction) : "urn:vendor-example:schemas:" + namespace);
            FndXmlElementAttributeList attrs = new FndXmlElementAttributeList();
            attrs.add("targetNamespace", schemaName);
            attrs.add("xmlns:xs", "http://www.w3.org/2001/XMLSchema");
            attrs.add("xmlns", schemaName);
            attrs.add("elementFormDefault", "qualified");
            attrs.add("attributeFormDefault", "unqualified");

            // Schema document: ---------------------------------------------------------------------
            xml.startElement("xs:schema", attrs); attrs.clear(); xml.newLine();
            // The wrapper element is named after the record with "_LIST" appended; a record named
            // ORDER gives ORDER_LIST. Its sequence allows the record element zero or more times.
            attrs.add("name", rec.getName() + "_LIST");
            xml.startElement("xs:element", attrs); attrs.clear();
                xml.startElement("xs:complexType");
                    attrs.add("minOccurs", "0");
                    attrs.add("maxOccurs", "unbounded");
                    xml.startElement("xs:sequence", attrs); attrs.clear(); xml.newLine();
                    // Array schemas never apply the query exclusion, so RESULT stays in.
                    generateXsdSchemaForView(rec, validation, xml, attrs, new Stack<String>(), false);
                    xml.endElement("xs:sequence");
                xml.endElement("xs:complexType");
            xml.endElement("xs:element");
            xml.endElement("xs:schema");
            writer.close();

        } catch (ParseException e) {
            throw new SystemException(e, "XSDSCHEMAARRAY:Cannot generate XSD schema for array: &1", e.getMessage());
        }
        return out.getBytes();
    }

    /**
     * Get the view name to use in a generated WSDL for the given view object.
     * If the view is created from a metadata view that represents a package
     * method parameter list, the direction is appended to the view type.
     */

    public static String getViewName(FndAbstractRecord view, FndRecordFormat.Direction direction) {
        // A record without meta cannot be named, so this throws a runtime exception carrying the
        // record's class name.
        FndRecordMeta meta = view.getMeta();
        if (meta == null) {
            throw new IfsRuntimeException("FndXmlUtil.getViewName(): Missing meta view for record '&1'", view.getClass().getName());
        }
        // With a direction the suffix is an underscore plus the direction's toString text; a null
        // direction adds nothing.
        String dirStr = direction != null ? "_"+direction.toString():"";
        // Only parameter-list views get the suffix. Other views return the plain type regardless
        // of direction.
        return (meta.isParameterListView() ? meta.getType() + dirStr : meta.getType());
    }

    /**
     * Get the schema namespace to use for the given view object. If the view is
     * generated from a metadata view that represents a package method
     * parameter list, the name is taken from getViewName().
     */

    static String getSchemaNameForView(FndAbstractRecord view, FndRecordFormat.Direction direction) {
        FndRecordMeta meta = view.getMeta();
        String ns;
        // Without meta the record name is used. Without a package only the type is used. Otherwise
        // package and type are joined with an underscore, so package P and type T give "P_T".
        if (meta == null) {
            ns = view.getName();
        } else if (meta.getPackage() == null) {
            ns = meta.getType();
        } else {
            ns = meta.getPackage() + "_" + meta.getType();
        }
        // Parameter-list views use getViewName so the direction suffix is part of the namespace.
        // The meta null check comes first, so getViewName never sees a record without meta here.
        String schemaName = ((meta != null && meta.isParameterListView()) ? getViewName(view, direction) : ns);
        // The name is passed through FndUtil.toUpperCaseName and then lower-cased before the URN
        // prefix is added.
        schemaName = FndUtil.toUpperCaseName(schemaName).toLowerCase();
        return "urn:vendor-example:schemas:" + schemaName;
    }

    // Schema formatting helpers:

    private static void generateXsdSchemaForView(FndAbstractRecord rec, FndValidationMeta validation, FndXmlSerializer xml, FndXmlElementAttributeList attrs, Stack<String> stack, boolean query)
        throws IfsException
    {
        // Read on every call with a default of false; true makes FndNumber attributes xs:double
        // instead of xs:float.
        boolean wsdlxsDouble = IfsProperties.getSnapshot().getProperty("ifs.wsdlxsDouble", false);
        // The element is named by getViewName using the serializer's direction, so parameter-list
        // views get a direction suffix.
        attrs.add("name", getViewName(rec, xml.getDirection()));

        FndRecordMeta metaRec = rec.getMeta();

        // Term paths from the record and from each field with a non-empty path are collected into
        // one set. Their definitions are then loaded in one call before any lookup.
        FndTermDefinitionStorage.PathTermSet termSet = new FndTermDefinitionStorage.PathTermSet();

        List<String> recTermPaths = metaRec.getTermPaths();
        for (String termPath : recTermPaths) {
            termSet.addTerm(termPath);
        }

        List<FndRecordFieldMeta> fields = metaRec.getFields();

        if (fields != null) {
            for (FndRecordFieldMeta fldMeta : fields) {
                String termPath = fldMeta.getTermPath();
                if (!Str.isEmpty(termPath)) {
                    termSet.addTerm(termPath);
                }
            }
        }

        // After this call the set holds the definitions, and every later getTermDefinition reads
        // from it.
        FndTermDefinitionStorage.getTermDefinitions(termSet);


        // attrs still holds only the element name here; it is cleared after the documentation is
        // written.
        xml.startElement("xs:element", attrs); xml.newLine();

        String term = null;
        // Uses the first record-level term path whose definition is non-empty. If none has text,
        // term stays null and only the meta definition is documented.
        for (String path : recTermPaths) {
            String text = termSet.getTermDefinition(path);
            if (!Str.isEmpty(text)) {
                term = text;
                break;
            }
        }

        xml.addXsdDocumentation(term, metaRec.getDefinition());
        attrs.clear();

        xml.startElement("xs:complexType"); xml.newLine();
            xml.startElement("xs:all"); xml.newLine();

            int attrCount = rec.getAttributeCount();

            // Each attribute may get its own validation by name. With no validation meta, every
            // attribute counts as optional.
            for (int attrIndex = 0; attrIndex < attrCount; attrIndex++) {
                FndAttribute attr = rec.getAttribute(attrIndex);
                FndValidationAttributeMeta attrValidation = (validation != null ? validation.getAttributeValidation(attr.getName()) : null);

                if (directionMatches(xml, attr)) { // add only attributes with the given direction
                    String attrName = attr.getName();
                    // System attributes are never part of the schema. RESULT is skipped only when
                    // the query flag is set, which happens only at the top level.
                    if ("OBJ_VERSION".equals(attrName) || "OBJ_ID".equals(attrName) || "CREATED_BY".equals(attrName) || "CREATED_DATE".equals(attrName) || (query && "RESULT".equals(attrName))) {
                        continue;
                    }


                    attrs.add("name", attr.getName());

                    // Only these types get an inline type attribute, and the first matching test
                    // wins. Decimals, enumerations, short text, short binary, simple arrays and
                    // nested records get a nested anonymous type further down instead.
                    if (attr instanceof FndTimestamp) {
                        attrs.add("type", "xs:dateTime");
                    } else if (attr instanceof FndTime) {
                        attrs.add("type", "xs:time");
                    } else if (attr instanceof FndDate) {
                        attrs.add("type", "xs:date");
                    } else if (attr instanceof FndAbstractText && attr.isLong()) {
                        attrs.add("type", "xs:string");
                    } else if (attr instanceof FndSimpleArray) {
						//no type attribute; the simple array is defined by the nested complexType below
					} else if (attr instanceof FndBinary && attr.isLong()) {
                        attrs.add("type", "xs:base64Binary");
                    } else if (attr instanceof FndNumber) {
                        if (wsdlxsDouble) {
                            attrs.add("type", "xs:double");
                        } else {
                            attrs.add("type", "xs:float");
                        }
                    } else if (attr instanceof FndInteger) {
                        attrs.add("type", "xs:int");
                    } else if (attr instanceof FndBoolean) {
                        attrs.add("type", "xs:boolean");
                    }

                    // Attributes that are not mandatory become nillable and optional. Mandatory
                    // ones get neither, so the element is required and cannot be nil.
                    if( attrValidation == null || !attrValidation.isMandatory()) {
						attrs.add("nillable","true");						
						attrs.add("minOccurs","0");
					}
                    xml.startElement("xs:element", attrs); attrs.clear(); xml.newLine();

                    // The field's term definition is used when a field meta exists for the name;
                    // otherwise the term is null and only the attribute's meta definition is
                    // documented.
                    FndRecordFieldMeta fldMeta = metaRec.findField(attrName);
                    xml.addXsdDocumentation(fldMeta == null ? null : termSet.getTermDefinition(fldMeta.getTermPath()), attr.getMeta().getDefinition());

                    if (attr instanceof FndDecimal) { // simpleType-restriction element

                        xml.startElement("xs:simpleType"); xml.newLine();
                            attrs.add("base", "xs:decimal");
                            xml.startElement("xs:restriction", attrs); attrs.clear(); xml.newLine();
                                // totalDigits is written only for a positive precision, and
                                // fractionDigits for any scale of zero or more. Precision 10 with
                                // scale 2 gives totalDigits 10 and fractionDigits 2, and scale 0
                                // allows whole numbers only.
                                if (attr.getMeta().getPrecision() > 0) {
                                    attrs.add("value", String.valueOf(attr.getMeta().getPrecision())); xml.addElement("xs:totalDigits", attrs); attrs.clear(); xml.newLine();
                                }
                                if (attr.getMeta().getScale() >= 0) {
                                    attrs.add("value", String.valueOf(attr.getMeta().getScale())); xml.addElement("xs:fractionDigits", attrs); attrs.clear(); xml.newLine();
                                }
                            xml.endElement("xs:restriction"); xml.newLine();
                        xml.endElement("xs:simpleType"); xml.newLine();
                        
					} else if (attr instanceof FndEnumeration) { // simpleType-restriction element. List the enumeration elements

                        xml.startElement("xs:simpleType");
                        xml.newLine();
                        attrs.add("base", "xs:string");
                        xml.startElement("xs:restriction", attrs);
                        attrs.clear();
                        xml.newLine();

                        // Using reflection to access and invoke toEnumerationView method
                        try {
                            // Same static reflection call as in example population, but here every
                            // enumeration value's id becomes an xs:enumeration entry.
                            Method method = attr.getClass().getMethod("toEnumerationView");
                            FndEnumerationView enumView = (FndEnumerationView) method.invoke(null);

                            if (enumView != null && enumView.values != null && enumView.values.size() > 0) {
                                for (int i = 0; i < enumView.values.size(); i++) {
                                    attrs.add("value", enumView.values.get(i).id.getValue());
                                    xml.addElement("xs:enumeration", attrs);
                                    attrs.clear();
                                    xml.newLine();
                                }
                            }
                        } catch (NoSuchMethodException e) {
                            throw new SystemException(e, "NO_TO_ENUM_VIEW_METHOD: No toEnumerationView method in view '&1'", rec.getName());
                        } catch (IllegalAccessException e) {
                            throw new SystemException(e, "ILLEGAL_ACCESS_EX:Error accessing toEnumerationView method in view '&1: &2'", rec.getName(), e.getMessage());
                        } catch (InvocationTargetException e) {
                            throw new SystemException(e, "INVOKATION_EX:Error invoking toEnumerationView method in view '&1': &2", rec.getName(), e.getMessage());
                        }

                        xml.endElement("xs:restriction");
                        xml.newLine();
                        xml.endElement("xs:simpleType");
                        xml.newLine();
                        
                    } else if (attr instanceof FndAbstractText && !attr.isLong()) { // simpleType-restriction element with max-length sub-element

                        xml.startElement("xs:simpleType");
                        xml.newLine();
                        attrs.add("base", "xs:string");
                        xml.startElement("xs:restriction", attrs);
                        attrs.clear();
                        xml.newLine();

                        // maxLength is written only for a positive length; zero or negative leaves
                        // the string unrestricted.
                        if (attr.getMeta().getLength() > 0) {
                            attrs.add("value", Integer.toString(attr.getMeta().getLength()));
                            xml.addElement("xs:maxLength", attrs);
                            attrs.clear();
                            xml.newLine();
                        }

						xml.endElement("xs:restriction");
						xml.newLine();

						xml.endElement("xs:simpleType");
						xml.newLine();
						//End of FndAbstractText
					} else if (attr instanceof FndSimpleArray) {                    	
                    	// A simple array becomes a sequence of optional, nillable VALUE elements
                    	// typed as plain strings whatever the element type. It also gets two
                    	// required attributes giving the element type and the element count.
                    	xml.startElement("xs:complexType");
                        xml.newLine();
                        attrs.add("minOccurs", "0");
                        attrs.add("maxOccurs", "unbounded");
                        xml.startElement("xs:sequence", attrs); xml.newLine();
                        	attrs.clear(); attrs.add("name", "VALUE"); attrs.add("nillable", "true"); attrs.add("minOccurs", "0");
                            xml.startElement("xs:element", attrs);
                            xml.newLine();
                            attrs.clear();
                            xml.startElement("xs:simpleType"); xml.newLine();
                                attrs.add("base", "xs:string"); xml.startElement("xs:restriction", attrs); xml.newLine();
                                attrs.clear();
                                xml.endElement("xs:restriction"); xml.newLine();
                            xml.endElement("xs:simpleType");
                            xml.newLine();
                            xml.endElement("xs:element");
                            xml.newLine();
                        xml.endElement("xs:sequence"); xml.newLine();
                        attrs.add("name", "elementType");
                        attrs.add("type", "xs:string");
                        attrs.add("use", "required");
                        xml.addElement("xs:attribute", attrs);
                        attrs.clear();
                        xml.newLine();
                        attrs.add("name", "elementCount");
                        attrs.add("type", "xs:int");
                        attrs.add("use", "required");
                        xml.addElement("xs:attribute", attrs);
                        attrs.clear();
                        xml.newLine();
                        xml.endElement("xs:complexType"); xml.newLine();							
					} else if (attr instanceof FndBinary && !attr.isLong()) {// simpleType-restriction element with max-length sub-element
                        xml.startElement("xs:simpleType");
                        xml.newLine();
                        attrs.add("base", "xs:base64Binary");
                        xml.startElement("xs:restriction", attrs);
                        xml.newLine();
                        attrs.clear();

                        // Same rule as for short text: only a positive length gives a maxLength
                        // facet.
                        if (attr.getMeta().getLength() > 0) {
                            attrs.add("value", Integer.toString(attr.getMeta().getLength()));
                            xml.addElement("xs:maxLength", attrs);
                            attrs.clear();
                            xml.newLine();
                        }

                        xml.endElement("xs:restriction");
                        xml.newLine();
                        xml.endElement("xs:simpleType");
                        xml.newLine();
                        //End of FndBinary
                    } else if (attr instanceof FndAbstractArray || attr instanceof FndAbstractAggregate) {
                        // The enclosing record's view name is used, the same depth measure as in
                        // example population. Detail validation is looked up by attribute name and
                        // may be null.
                        String viewName = (rec.getMeta().getPackage() != null ? rec.getMeta().getPackage() + "." : "") + rec.getMeta().getType();
                        // Find the validation meta info for detail record [can be null]
                        FndValidationMeta detailValidation = (validation != null ? validation.getDetailValidation(attr.getName()) : null);

                        // Find recursive metadata: check if view has already occured on stack already
                        int loopCount = 0;
                        Iterator itr = stack.iterator();
                        while (itr.hasNext()) {
                            String s = (String) itr.next();
                            if (s != null && s.equals(viewName)) {
                                loopCount++;
                            }
                        }

                        // Same limit as example population: a view already twice on the stack is
                        // not expanded, and an XML comment is written in place of the nested type.
                        if (loopCount < 2) {
                            xml.startElement("xs:complexType"); xml.newLine();
                                attrs.add("minOccurs", "0");
                                FndAbstractRecord subRec = null;
                                if (attr instanceof FndAbstractArray) {
                                    attrs.add("maxOccurs", "unbounded");
                                    // An FndArray with rows uses its first row as the sub-record
                                    // so the schema follows the existing data. Otherwise newRecord
                                    // supplies a record that is not added to the array.
                                    if (attr instanceof FndArray && ((FndArray) attr).size() > 0) {
                                        subRec = FndAttributeInternals.internalGet(((FndAbstractArray) attr), 0);
                                    } else {
                                        subRec = ((FndAbstractArray) attr).newRecord(); // No need to put empty record in array
                                    }
                                } else if (attr instanceof FndAbstractAggregate) {
                                    attrs.add("maxOccurs", "1");
                                    // An FndAggregate uses the record it holds; other aggregates
                                    // use their template record.
                                    if (attr instanceof FndAggregate){
                                        subRec = FndAttributeInternals.internalGetRecord((FndAbstractAggregate) attr);
                                    } else {
                                        subRec = FndAttributeInternals.getTemplateRecord((FndAbstractAggregate) attr);
                                    }                                                                        
                                }
                                xml.startElement("xs:sequence", attrs);
                                attrs.clear(); xml.newLine();
                                stack.push(viewName);
                                // The nested view gets its own detail validation and never the
                                // query exclusion. Pushing and popping around the call keeps the
                                // stack equal to the current path.
                                generateXsdSchemaForView(subRec, detailValidation, xml, attrs, stack, false);
                                stack.pop();
                                xml.endElement("xs:sequence"); xml.newLine();
                            xml.endElement("xs:complexType");
                            xml.newLine();
                        } else {
                            xml.appendComment(" And so on... ");
                            xml.newLine();
                        }
                    }
                    // Every attribute that passes the filters gets its element closed here,
                    // whatever branch produced its content.
                    xml.endElement("xs:element");
                    xml.newLine();
                }
            }
            xml.endElement("xs:all");
            xml.newLine();
        xml.endElement("xs:complexType");
        xml.newLine();
        xml.endElement("xs:element");
        xml.newLine();
    }

    // Direction handling =========================================================================

    public static boolean directionMatches(FndXmlSerializer xml, FndAttribute attr) {
        FndAttributeMeta meta = attr.getMeta();
        if (meta == null) {
            return true;
        } else {
            FndRecordFormat.Direction recordDirection = xml.getDirection();
            if (recordDirection == null) {
                return true;
            } else {
                FndAttributeMeta.Direction paramDirection = meta.getDirection();
                if (paramDirection == null) {
                    return true;
                } else {
                    if (paramDirection == FndAttributeMeta.IN) {
                        return recordDirection == FndRecordFormat.REQUEST;
                    } else if (paramDirection == FndAttributeMeta.OUT) {
                        return recordDirection == FndRecordFormat.RESPONSE;
                    } else if (paramDirection == FndAttributeMeta.RETURN_VALUE) {
                        return recordDirection == FndRecordFormat.RESPONSE;
                    } else {
                        return true;
                    }
                }
            }
        }
    }

    // Additional methods =========================================================================

    public static byte[] formatAndDestroyRecord(FndAbstractRecord record)
        throws ParseException
    {
        // Same defaults as formatRecord(record): full record information, no namespace, no
        // direction.
        return formatAndDestroyRecord(record, true, (String) null, (FndRecordFormat.Direction) null);
    }

    public static byte[] formatAndDestroyRecord(FndAbstractRecord record, boolean addRecordAttributes)
        throws ParseException
    {
        return formatAndDestroyRecord(record, addRecordAttributes, (String) null, (FndRecordFormat.Direction) null);
    }

    public static byte[] formatAndDestroyRecord(FndAbstractRecord record, int flags)
        throws ParseException
    {
        // The only difference from formatRecord with flags is the true passed for
        // destroyFormattedRecords, which is handed to the formatter.
        return privateFormatRecord(record, flags, null, null, true);
    }

    public static byte[] formatAndDestroyRecord(FndAbstractRecord record, boolean addRecordAttributes, FndRecordFormat.Direction direction)
        throws ParseException
    {
        return formatAndDestroyRecord(record, addRecordAttributes, (String) null, direction);
    }

    public static byte[] formatAndDestroyRecord(FndAbstractRecord record, int flags, FndRecordFormat.Direction direction)
        throws ParseException
    {
        return privateFormatRecord(record, flags, null, direction, true);
    }

    public static byte[] formatAndDestroyRecord(FndAbstractRecord record, String namespace, FndRecordFormat.Direction direction)
        throws ParseException
    {
        return formatAndDestroyRecord(record, true, namespace, direction);
    }

    public static byte[] formatAndDestroyRecord(FndAbstractRecord record, String namespace)
        throws ParseException
    {
        return formatAndDestroyRecord(record, true, namespace, (FndRecordFormat.Direction) null);
    }

    public static byte[] formatAndDestroyRecord(FndAbstractRecord record, FndRecordFormat.Direction direction)
        throws ParseException
    {
        return formatAndDestroyRecord(record, true, (String) null, direction);
    }

    public static byte[] formatAndDestroyRecord(FndAbstractRecord record, boolean addRecordAttributes, String namespace, FndRecordFormat.Direction direction)
        throws ParseException
    {
        // Boolean-based destroy overloads converge here with the same flag mapping as formatRecord
        // and destroyFormattedRecords set to true.
        return privateFormatRecord(record, addRecordAttributes ? FndXmlSerializer.FLAG_ALL_INFO : 0, namespace, direction, true);
    }

    public static byte[] formatAndDestroyRecordArray(FndAbstractArray array, boolean addRecordAttributes, String namespace, FndRecordFormat.Direction direction)
        throws ParseException
    {
        // Maps the boolean to FLAG_ALL_INFO or 0, as formatRecordArray does.
        return formatAndDestroyRecordArray(array, addRecordAttributes ? FndXmlSerializer.FLAG_ALL_INFO : 0, namespace, direction);
    }

    public static byte[] formatAndDestroyRecordArray(FndAbstractArray array, int flags, String namespace, FndRecordFormat.Direction direction)
        throws ParseException
    {
        // Reaches the shared array helper with true, so the formatter is told to destroy the
        // records it formats.
        return privateFormatRecordArray(array, flags, namespace, direction, true);
    }

}
