/*
 * Builds a WSDL document as a string for one handler found in the metadata cache.
 * createOperationList turns each handler operation into a SoapOperation whose input and output
 * Params carry an XSD namespace, an xsdN prefix index and the view data for schema generation.
 * formatWsdl then writes these sections in order: root namespace declarations, a types section
 * with fixed info, void and error schemas plus one generated schema per Param, then messages,
 * portType, binding and service. A side with no external view has a null Param and falls back to
 * void:REQUEST or info:RESPONSE.
 */
package ifs.fnd.sf.j2ee.meta;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndValidationMeta;
import ifs.fnd.record.serialization.FndRecordFormat;
import ifs.fnd.record.serialization.FndUtil;
import ifs.fnd.record.serialization.FndXmlBuffer;
import ifs.fnd.record.serialization.FndXmlElementAttributeList;
import ifs.fnd.record.serialization.FndXmlUtil;
import ifs.fnd.service.Util;
import ifs.fnd.sf.storage.FndTermDefinitionStorage;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Static utility methods for generating WSDL descriptions of handlers.
 */
public final class FndJ2eeMetaUtil {
    
    /**
     * Holds what FndXmlUtil needs to generate the schema for one side of an operation.
     */
    private static final class ExtView {
        private FndValidationMeta validationMeta;
        private FndRecordFormat.Direction direction;
        private FndAbstractRecord view;
        private boolean isQuery;
        private boolean isArray;

        private ExtView(FndRecordMeta meta, FndValidationMeta validationMeta,
                FndRecordFormat.Direction direction,
                FndAbstractRecord view, boolean isQuery, boolean isArray) {
            this.validationMeta = validationMeta;
            // The direction is kept only for parameter list views and is null otherwise; this
            // value is passed unchanged to the schema generators.
            this.direction = meta.isParameterListView() ? direction : null;
            this.view = view;
            this.isQuery = isQuery;
            this.isArray = isArray;
        }
    }

    /**
     * One WSDL operation; input or output is null when that side of the handler operation has no
     * external view.
     */
    private static class SoapOperation {
        private String name;
        private String action;
        private Param input;
        private Param output;

        private static class Param {
            private String namespace;
            private String element;
            private ExtView extView;
            /**
             * Prefix number for xsdN: twice the operation index for a request, plus one for a
             * response, so each side of each operation gets a distinct prefix.
             */
            private int index;

            Param() {
            }

            Param(String element) {
                this.element = element;
            }
        }
    }

    private FndJ2eeMetaUtil() {
    }

    /**
     * Create a WSDL description for the given handler and return it as a string.
     * 
     * @param handlerName the handler name
     * @param soapLocation the SOAP location
     * @return the WSDL as a string
     * @throws IfsException if an error occurs
     */
    public static String formatWsdl(String handlerName, String soapLocation)
            throws IfsException {
        // Get basic information about the handler
        //
        FndHandlerMeta handler = FndJ2eeMetaCache.getApplication().getHandler(handlerName);
        // Lowercased handler name; it is used in the target namespace and in the portType, binding
        // and port names, so all references between sections agree.
        String handlerLowerName = FndUtil.toUpperCaseName(handlerName).toLowerCase();
        String defaultNamespace = "http://schemas.xmlsoap.org/wsdl/";
        String targetNamespace = "urn:vendor-example:schemas:" + handlerLowerName + ".wsdl";
        String infoNamespace = "urn:vendor-example:schemas:info_response";
        String voidNamespace = "urn:vendor-example:schemas:void_request";
        String xmlSchemaNamespace = "http://www.w3.org/2001/XMLSchema";
        // Built once and read by every section loop below, so operations appear in the same order
        // and with the same names in each section.
        List operations = createOperationList(handler);
        // Begin dumping the XML
        //
        FndXmlBuffer xml = new FndXmlBuffer(defaultNamespace);
        FndXmlElementAttributeList attributes = new FndXmlElementAttributeList();
        attributes.add("xmlns:xs", xmlSchemaNamespace);
        attributes.add("xmlns:soap", "http://schemas.xmlsoap.org/wsdl/soap/");
        attributes.add("xmlns:http", "http://schemas.xmlsoap.org/wsdl/http/");
        attributes.add("xmlns:mime", "http://schemas.xmlsoap.org/wsdl/mime/");
        attributes.add("xmlns:soapenc", "schemas.xmlsoap.org/soap/encoding/");
        attributes.add("xmlns:soapenv", "schemas.xmlsoap.org/soap/envelope/");
        attributes.add("xmlns:err", "urn:vendor-example:schemas:error");
        attributes.add("xmlns:info", infoNamespace);
        attributes.add("xmlns:void", voidNamespace);
        // Declares every xsdN prefix on the root element so that message parts such as
        // xsd6:SOMEVIEW resolve to the schemas appended under types.
        for (int o = 0; o < operations.size(); o++) {
            SoapOperation soapOp = (SoapOperation) operations.get(o);
            addXsdSchemaAttribute(attributes, soapOp.input);
            addXsdSchemaAttribute(attributes, soapOp.output);
        }
        attributes.add("xmlns:tns", targetNamespace);
        attributes.add("targetNamespace", targetNamespace);
        xml.startElement("definitions", attributes);
        // Generate schemas
        //
        xml.startElement("types");
        // Create an artificial schema for the info-response.
        //
        attributes.clear();
        // Artificial schema with a single RESPONSE string element of at most 2000 characters, used
        // as the response part of operations without an output view.
        attributes.add("targetNamespace", infoNamespace);
        attributes.add("xmlns", infoNamespace);
        attributes.add("xmlns:xs", xmlSchemaNamespace);
        attributes.add("elementFormDefault", "qualified");
        attributes.add("attributeFormDefault", "unqualified");
        xml.startElement("xs:schema", attributes);
        xml.startElement("xs:element", "name", "RESPONSE");
        xml.startElement("xs:simpleType");
        xml.startElement("xs:restriction", "base", "xs:string");
        xml.addElement("xs:maxLength", "value", "2000");
        xml.endElement();
        xml.endElement();
        xml.endElement();
        xml.endElement();
        // Create an artificial schema for the void-request.
        //
        attributes.clear();
        // Artificial schema with an empty REQUEST element, used as the request part of operations
        // without an input view.
        attributes.add("targetNamespace", voidNamespace);
        attributes.add("xmlns", voidNamespace);
        attributes.add("xmlns:xs", xmlSchemaNamespace);
        attributes.add("elementFormDefault", "qualified");
        attributes.add("attributeFormDefault", "unqualified");
        xml.startElement("xs:schema", attributes);
        xml.startElement("xs:element", "name", "REQUEST");
        xml.endElement();
        xml.endElement();
        
        // Appends one schema per side after the fixed schemas; addXsdSchema skips sides with no
        // Param or no namespace, matching the prefixes declared above.
        for (int o = 0; o < operations.size(); o++) {
            SoapOperation soapOp = (SoapOperation) operations.get(o);
            addXsdSchema(xml, soapOp.input);
            addXsdSchema(xml, soapOp.output);
        }
        attributes.clear();
        // Error schema with a required errordetail string and an optional nillable stacktrace;
        // every operation's Fault message refers to its error element.
        attributes.add("targetNamespace", "urn:vendor-example:schemas:error");
        attributes.add("xmlns", "urn:vendor-example:schemas:error");
        attributes.add("xmlns:xs", "http://www.w3.org/2001/XMLSchema");
        attributes.add("elementFormDefault", "qualified");
        attributes.add("attributeFormDefault", "unqualified");
        xml.startElement("xs:schema", attributes);
        xml.startElement("xs:element", "name", "error");
        xml.startElement("xs:complexType");
        xml.startElement("xs:sequence");
        attributes.clear();
        attributes.add("name", "errordetail");
        attributes.add("type", "xs:string");
        xml.startElement("xs:element", attributes);
        xml.endElement();
        attributes.clear();
        attributes.add("name", "stacktrace");
        attributes.add("type", "xs:string");
        attributes.add("minOccurs", "0");
        attributes.add("nillable", "true");
        xml.startElement("xs:element", attributes);
        xml.endElement();
        // These five end tags close sequence, complexType, element, the error schema and then
        // types; the message elements must not fall inside types.
        xml.endElement();
        xml.endElement();
        xml.endElement();
        xml.endElement();
        xml.endElement();
        // Message section

        for (int o = 0; o < operations.size(); o++) {
            SoapOperation soapOp = (SoapOperation) operations.get(o);
            String opName = soapOp.name;
            String inElement = soapOp.input == null ? null : soapOp.input.element;
            String outElement = soapOp.output == null ? null : soapOp.output.element;
            // Each operation gets three messages named opName plus Request, Response and Fault;
            // the portType section refers to these same names.
            xml.startElement("message", "name", opName + "Request");
            if (inElement != null) {
                xml.addElement("part", "name", "request_body", "element", inElement);
            } else {
                xml.addElement("part", "name", "request_body", "element", "void:REQUEST");
            }
            xml.endElement();
            xml.startElement("message", "name", opName + "Response");
            if (outElement != null) {
                xml.addElement("part", "name", "response_body", "element", outElement);
            } else {
                xml.addElement("part", "name", "response_body", "element", "info:RESPONSE");
            }
            xml.endElement();
            xml.startElement("message", "name", opName + "Fault");
            xml.addElement("part", "name", "part_" + opName, "element", "err:error");
            xml.endElement();
        }
        // Port type section
        xml.startElement("portType", "name", handlerLowerName + "PortType");
        for (int o = 0; o < operations.size(); o++) {
            SoapOperation soapOp = (SoapOperation) operations.get(o);
            String opName = soapOp.name;
            xml.startElement("operation", "name", opName);
            xml.addElement("input", "message", "tns:" + opName + "Request");
            xml.addElement("output", "message", "tns:" + opName + "Response");
            xml.addElement("fault", "name", "fault_" + opName, 
                    "message", "tns:" + opName + "Fault");
            xml.endElement();
        }
        xml.endElement();
        // Binding section
        xml.startElement("binding", "name", handlerLowerName + "SoapBinding", "type", 
                "tns:" + handlerLowerName + "PortType");
        // Document style over SOAP HTTP; every body below uses literal encoding.
        xml.addElement("soap:binding", "style", "document", 
                "transport", "http://schemas.xmlsoap.org/soap/http");
        for (int o = 0; o < operations.size(); o++) {
            SoapOperation soapOp = (SoapOperation) operations.get(o);
            String opName = soapOp.name;
            String action = soapOp.action;
            xml.startElement("operation", "name", opName);
            // soapAction is built from the action string, which joins the raw handler and
            // operation names with a colon and does not lowercase them.
            xml.addElement("soap:operation", "soapAction", 
                    "urn:soap_access_provider:" + action);
            xml.startElement("input");
            xml.addElement("soap:body", "use", "literal");
            xml.endElement();
            xml.startElement("output");
            xml.addElement("soap:body", "use", "literal");
            xml.endElement();
            xml.startElement("fault", "name", "fault_" + opName);
            xml.addElement("soap:fault", "name", "fault_" + opName, "use", "literal");
            xml.endElement();
            xml.endElement();
        }
        xml.endElement();
        // Service section
        xml.startElement("service", "name", handlerLowerName.toUpperCase());
        // The term path must be added to the set before getTermDefinitions fills it in; the
        // definition found is then written as service documentation together with the handler
        // definition.
        FndTermDefinitionStorage.PathTermSet termSet = 
                new FndTermDefinitionStorage.PathTermSet();
        String termPath = handler.getTermPath();
        termSet.addTerm(termPath);
        FndTermDefinitionStorage.getTermDefinitions(termSet);
        xml.addWsdlDocumentation(termSet.getTermDefinition(termPath),
                handler.getDefinition());
        xml.startElement("port", "name", handlerLowerName + "Port", 
                "binding", "tns:" + handlerLowerName + "SoapBinding");

        xml.addElement("soap:address", "location", soapLocation);
        // Closes port, service and definitions, in that order.
        xml.endElement();
        xml.endElement();
        xml.endElement();
        // The text is read before close is called on the buffer.
        String wsdl = xml.getText().toString();
        xml.close();
        return wsdl;
    }

    /**
     * Declares xmlns:xsdN for one side. For example, index 3 with namespace "h_op_response" gives
     * xmlns:xsd3="urn:vendor-example:schemas:h_op_response".
     */
    private static void addXsdSchemaAttribute(FndXmlElementAttributeList attributes,
            SoapOperation.Param param) {
        // Nothing is declared for a missing side, so no prefix is left without a schema.
        if (param == null || param.namespace == null) {
            return;
        }

        attributes.add("xmlns:xsd" + param.index, "urn:vendor-example:schemas:" + param.namespace);
    }

    private static void addXsdSchema(FndXmlBuffer xml, 
            SoapOperation.Param param) throws IfsException {
        // Uses the same guard as addXsdSchemaAttribute, so a schema is appended exactly when its
        // prefix was declared.
        if (param == null || param.namespace == null) {
            return;
        }
        
        ExtView x = param.extView;
        String namespace = param.namespace;
        try {
            // Arrays use the array schema generator, which takes no query flag; single views pass
            // isQuery so query conditions are described.
            if (x.isArray) {
                xml.appendXml(FndXmlUtil.generateXsdSchemaForArray(
                        x.view, x.validationMeta, true, namespace, x.direction));
            } else {
                xml.appendXml(FndXmlUtil.generateXsdSchema(
                        x.view, x.validationMeta, true, namespace, x.direction, x.isQuery));
            }
        } catch (UnsupportedEncodingException e) {
            // The encoding error is wrapped as a SystemException, the only checked failure turned
            // into an IfsException here.
            throw new SystemException(e, "ADDXSDSCHEMA:Cannot generate XSD schema: &1", e.getMessage());
        }
    }

    /**
     * Builds the Param for one side of an operation, or returns null when that side has no
     * external view. viewDirection selects the parameter and names the view; namespaceDirection
     * only picks the namespace and the prefix parity.
     */
    private static SoapOperation.Param getSoapOperationParam(int index,
            FndOperationMeta operation, FndRecordFormat.Direction viewDirection, 
            FndRecordFormat.Direction namespaceDirection) throws SystemException {
        // Defaults to viewDirection; createOperationList always passes null, so both directions
        // are equal there.
        if (namespaceDirection == null) {
            namespaceDirection = viewDirection;
        }
        // REQUEST selects the request parameter; any other direction selects the response
        // parameter.
        FndParameterMeta param = viewDirection == FndRecordFormat.REQUEST ?
                operation.getRequestParameter() : operation.getResponseParameter();
        FndRecordMeta meta = param == null ? null : param.getExternalView();
        if (meta == null) {
            return null;
        }
        boolean isQuery = param.isQueryCondition();
        boolean isArray = param.isArray();
        FndAbstractRecord view = FndUtil.newRecord(meta);
        if (isQuery) {
            // A query-condition parameter is wrapped in a query record before its view name and
            // schema are derived.
            view = new FndQueryRecord(view);
        }
        String viewName = FndXmlUtil.getViewName(view, viewDirection);
        if (isArray) {
            // For example, an array parameter whose view name is ORDER is referenced as element
            // ORDER_LIST.
            viewName += "_LIST";
        }
        SoapOperation.Param p = new SoapOperation.Param();
        p.namespace = getNamespaceForOperation(operation, namespaceDirection);
        // For example, operation index 3 gives 6 for the request side and 7 for the response side.
        p.index = 2 * index + (namespaceDirection == FndRecordFormat.REQUEST ? 0 : 1);
        // The element stays null when no namespace is found, and formatWsdl then uses the fallback
        // part element.
        p.element = p.namespace == null ? null : "xsd" + p.index + ":" + viewName;
        // No validation meta is attached, so the schema generators receive null for it.
        p.extView = new ExtView(meta, null, 
                viewDirection, view, isQuery, isArray);
        return p;
    }

    /**
     * Walks the handler's operations in index order; the loop index o is passed on to fix the xsdN
     * prefix numbers.
     */
    private static List createOperationList(FndHandlerMeta handler)
            throws SystemException {
        List<SoapOperation> list = Util.newArrayList();
        
        for (int o = 0; o < handler.getOperationCount(); o++) {
            FndOperationMeta operation = handler.getOperation(o);
            SoapOperation soapOp = new SoapOperation();
            // The operation name goes through toUpperCaseName and is then lowercased; this
            // lowercase name is used for message, operation and fault names.
            soapOp.name = FndUtil.toUpperCaseName(operation.getName()).toLowerCase();
            soapOp.action = handler.getName() + ":" + operation.getName();
            soapOp.input = getSoapOperationParam(o, operation, FndRecordFormat.REQUEST, null);
            soapOp.output = getSoapOperationParam(o, operation, FndRecordFormat.RESPONSE, null);
            list.add(soapOp);
        }
        return list;
    }

    /**
     * Returns null when the chosen parameter is missing or has no external view; otherwise joins
     * the converted handler name, operation name and direction with underscores.
     */
    public static String getNamespaceForOperation(FndOperationMeta operation, 
            FndRecordFormat.Direction direction) {
        FndParameterMeta param = direction == FndRecordFormat.REQUEST ?
                operation.getRequestParameter() : operation.getResponseParameter();
        FndRecordMeta meta = param == null ? null : param.getExternalView();
        if (meta == null) {
            return null;
        }
        FndHandlerMeta handler = operation.getHandler();
        String ns = FndUtil.toUpperCaseName(handler.getName()) + "_" 
                + FndUtil.toUpperCaseName(operation.getName()) + "_" + direction.toString();
        // Lowercasing makes the namespace suffix all lowercase before formatWsdl adds the fixed
        // urn prefix.
        ns = ns.toLowerCase();
        return ns;
    }
}
