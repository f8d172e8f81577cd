/*
 * Wraps one handler operation so it can be called on a local EJB with XML bytes in and XML bytes
 * out. Construction reads the operation's metadata, from the application meta cache or from a
 * given FndOperationMeta, into a Meta structure. That structure holds a request and a response
 * parameter, each with an internal and an external view. invoke looks up the EJB, finds the Java
 * method by reflection and builds the argument array from the parsed input and the current
 * FndContext. It then calls the method, unwraps the result wrapper and maps a parameter-list
 * response to its external payload. formatResponse serializes that payload using the namespace and
 * response direction fixed at construction, and doParseInput, addToContext and
 * getInvocationException are hooks that subclasses can override.
 */
package ifs.fnd.sf.j2ee;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.FndDebug;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.log.Tags;
import ifs.fnd.record.FndAbstractAggregate;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.serialization.FndRecordFormat;
import ifs.fnd.record.serialization.FndXmlUtil;
import ifs.fnd.remote.j2ee.FndArrayResultWrapper;
import ifs.fnd.remote.j2ee.FndRecordResultWrapper;
import ifs.fnd.remote.j2ee.FndResultWrapper;
import ifs.fnd.sf.j2ee.meta.FndApplicationMeta;
import ifs.fnd.sf.j2ee.meta.FndJ2eeMetaCache;
import ifs.fnd.sf.j2ee.meta.FndJ2eeMetaUtil;
import ifs.fnd.sf.j2ee.meta.FndOperationMeta;
import ifs.fnd.sf.j2ee.meta.FndParameterMeta;
import ifs.fnd.util.Str;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.naming.NamingException;

/**
 * Invokes methods on a local EJB handler.
 * Also handles the XML layer.
 */
public class EjbMethodInvoker {

   private final String handlerName;
   private final String operationName;
   /**
    * Name used for the reflective method lookup: the operation name with its first character
    * lowercased, so "FindCustomer" becomes "findCustomer".
    */
   private String javaOpName;
   private String namespace;
   /**
    * Set to FndRecordFormat.REQUEST only when the external request view is a parameter list view,
    * and null otherwise; doParseInput passes it to FndXmlUtil.parseRecord.
    */
   private FndRecordFormat.Direction reqDirection;
   /**
    * Set to FndRecordFormat.RESPONSE only when the external response view is a parameter list
    * view, and null otherwise; formatResponse passes it to the XML formatter.
    */
   private FndRecordFormat.Direction respDirection;

   /**
    * Filled once by getMetaData during construction and only read afterwards by invoke, toString
    * and the accessors.
    */
   private final Meta meta;

   /**
    * Parsed form of the operation metadata: the operation itself plus one Parameter for the
    * request and one for the response, each with a spool method for toString.
    */
   private static class Meta {

      private FndOperationMeta operation;

      private static class Parameter {

         private final String name;
         /**
          * One view of a parameter: its record metadata, the class name to instantiate, and
          * whether it is a parameter list view whose attributes wrap the real payload.
          */
         private class ParamView {

            private final String name;
            private FndRecordMeta view;
            private String clsName;
            private boolean isParamList = false;

            private ParamView(String name) {
               this.name = name;
            }

            private Parameter getParameter() {
               return Parameter.this;
            }

            /**
             * Equality is identity of the record metadata, so two ParamView objects pointing at
             * the same view count as equal; parseInput and prepareResult use this to skip the
             * internal/external mapping.
             */
            public boolean equals(Object obj) {
               if (obj == null) // can happen if only Internal View exist
                  return false;
               if (!(obj instanceof ParamView))
                  return false;
               return view == ((ParamView) obj).view;
            }

            /**
             * Hash is derived only from the view reference, which keeps it consistent with equals;
             * a null view hashes to 79 * 7 = 553.
             */
            public int hashCode() {
               int hash = 7;
               hash = 79 * hash + (this.view != null ? this.view.hashCode() : 0);
               return hash;
            }

            private void spool(String indent, StringBuilder buf) {
               buf.append('\n');
               buf.append(indent).append(name).append(" VIEW:").append('\n');
               buf.append(indent)
                  .append("  Class: ")
                  .append(clsName)
                  .append('\n');
               if (isParamList)
                  buf.append(indent)
                     .append("  Parameter List View")
                     .append('\n');
            }
         };

         /**
          * Set by prepareParameter; isVoid is true only when the operation has no such parameter,
          * and then the other flags and views stay at their defaults.
          */
         private boolean isArray = false;
         private boolean isQryCond = false;
         private boolean isVoid = false;
         private final ParamView intView = new ParamView("INTERNAL");
         /**
          * Not final because prepareParameter replaces it with intView when the internal view is
          * not a parameter list, so both fields then share one object.
          */
         private ParamView extView = new ParamView("EXTERNAL");

         private Parameter(String name) {
            this.name = name;
         }

         private void spool(String indent, StringBuilder buf) {
            buf.append('\n');
            buf.append(indent).append(name).append(" PARAMETER:").append('\n');
            if (isQryCond)
               buf.append(indent)
                  .append("  Parameter is QUERY CONDITION")
                  .append('\n');
            if (isArray)
               buf.append(indent)
                  .append("  Parameter is ARRAY")
                  .append('\n');
            if (isVoid)
               buf.append(indent)
                  .append("  Parameter is VOID")
                  .append('\n');
            intView.spool(indent + "  ", buf);
            extView.spool(indent + "  ", buf);
         }
      };

      private final Parameter req = new Parameter("REQUEST");
      private final Parameter resp = new Parameter("RESPONSE");

      private void spool(String indent, StringBuilder buf) {
         buf.append('\n');
         buf.append(indent).append("META SPOOL:").append('\n');
         req.spool(indent + "  ", buf);
         resp.spool(indent + "  ", buf);
         buf.append('\n');
      }
   }

   /**
    * Constructor
    */
   public EjbMethodInvoker(String handler, String operation) throws SystemException {

      // This constructor resolves the operation by handler and operation name through the
      // application meta cache.
      Logger log = LogMgr.getIntegrationLogger();
      meta = new Meta();

      handlerName = handler;
      operationName = operation;
      // Must run after handlerName and operationName are set, since getMetaData builds javaOpName
      // from operationName and reports handlerName in errors.
      getMetaData(log);
   }


   /**
    * Constructor
    */
   public EjbMethodInvoker(FndOperationMeta opMeta) throws SystemException {
      this(opMeta, null);
   }


   /**
    * Constructor
    */
   public EjbMethodInvoker(FndOperationMeta opMeta, Logger log) throws SystemException {

      // A null logger falls back to the integration logger, matching the other constructor.
      if (log == null)
         log = LogMgr.getIntegrationLogger();

      meta = new Meta();

      // The names come from opMeta itself, so the accessors and these fields agree for this
      // constructor.
      handlerName = opMeta.getHandler().getName();
      operationName = opMeta.getName();
      getMetaData(opMeta, log);
   }

   /**
    * Reads from the stored operation metadata rather than the handlerName field.
    */
   public final String getHandlerName() {
      return meta.operation.getHandler().getName();
   }

   public final String getOperationName() {
      return meta.operation.getName();
   }

   protected final boolean isRequestArray() {
      return meta.req.isArray;
   }

   /**
    * Class name of the internal response view; it carries the "Array" suffix when the response
    * parameter is an array.
    */
   protected final String getRespViewClassName() {
      return meta.resp.intView.clsName;
   }

   protected final String getNamespace() {
      return namespace;
   }

   protected final FndRecordFormat.Direction getReqDirection() {
      return reqDirection;
   }

   protected final FndRecordFormat.Direction getRespDirection() {
      return respDirection;
   }

   /**
    * Invokes the specified method in this instance with the indata provided.
    */
   public final Object invoke(Object inData, boolean synchronous) throws IfsException {
      return invoke(inData, synchronous, null);
   }

   /**
    * Invokes the specified method in this instance with the indata provided and specified logger.
    */
   public final Object invoke(Object inData, boolean synchronous, Logger log) throws IfsException {

      if (log == null)
         log = LogMgr.getIntegrationLogger();

      if (log.debug)
         log.debug("Requested activity in the same application - invoking...");
      // A naming failure and a null lookup result both become SystemException, so invoke never
      // proceeds without a handler.
      FndActivityLocal handler = null;
      try {
         handler = FndEjbUtil.lookupLocalEjb(handlerName, log);
      }
      catch (NamingException e) {
         throw new SystemException(e, "Exception while fetching EJB '&1'", handlerName);
      }
      if (handler == null)
         throw new SystemException("Could not look up EJB for handler '&1'", handlerName);

      // Steps run in this order: resolve the method first, so a missing method fails before any
      // input is parsed, then build arguments, call the method and post-process the result.
      Method method = getMethod(handler, log);
      Object[] params = prepareParams(inData, log);
      Object result = invokeMethod(method, handler, params, log);
      return prepareResult(result, synchronous, log);
   }

   public String toString() {

      // Builds a multi-line dump of the names and the whole Meta structure for debug output.
      StringBuilder sb = new StringBuilder().append('\n');
      if (handlerName != null)
         sb.append("INTERFACE = ").append(handlerName).append('\n');
      if (operationName != null)
         sb.append("OPERATION = ").append(operationName).append('\n');
      meta.spool("", sb);
      return sb.toString();
   }

   // protected methods that can be overridden with new behaviour
   // ----------------------------------------------------
   protected void addToContext(FndContext ctx) throws IfsException {
   }

   /**
    * Default input parser, which requires raw bytes. A record view is filled using reqDirection,
    * an array view is filled without a direction, and the same view object is returned filled in.
    */
   protected Object doParseInput(Object inData, Object view, Logger log) throws IfsException {

      if (log == null)
         log = LogMgr.getIntegrationLogger();

      if (!(inData instanceof byte[]))
         throw new SystemException("Only array of byte is allowed as input data type in this implementation.");
      byte[] input = (byte[]) inData;

      if (log.debug)
         log.debug("Parse the indata content to the created input record...");

      if (view instanceof FndAbstractRecord) {
         if (log.debug)
            log.debug(" - parsing record to instance of '&1':\n&2\n.", view.getClass().getName(), Str.bytesToString(input));

         FndXmlUtil.parseRecord(input, (FndAbstractRecord) view, reqDirection);
      }
      else if (view instanceof FndAbstractArray) {
         if (log.debug)
            log.debug(" - parsing array to instance of '&1':\n&2\n.", view.getClass().getName(), Str.bytesUtf8ToString(input));
         FndXmlUtil.parseRecordArray(input, (FndAbstractArray) view, false, null);
      }
      else
         throw new SystemException("Not supported data type '&1' while parsing input data", view.getClass().getName());

      return view;
   }

   /**
    *
    * @param name Name of invoked operation
    */
   protected IfsException getInvocationException(InvocationTargetException e, String name) {
      // An IfsException thrown by the handler method is rethrown as is; any other target exception
      // is wrapped in a SystemException carrying its message.
      Throwable targetExc = e.getTargetException();
      if (targetExc instanceof IfsException)
         return (IfsException)targetExc;
      else
         return new SystemException(e, "Target exception in method call : &1", e.getTargetException().getMessage());
   }

   // private methods
   private void getMetaData(Logger log) throws SystemException {

      if (log.debug)
         log.debug(
            "Obtaining Meta data for operation '&1:&2' from the Meta Cache.",
            handlerName,
            operationName);

      // The application metadata must already be in the meta cache; a missing application aborts
      // construction.
      FndApplicationMeta application = FndJ2eeMetaCache.getApplication();
      if (application == null)
         throw new SystemException("Application Meta doesn't exist in the Meta Cache!");

      getMetaData(application.getOperation(handlerName, operationName), log);
   }

   private void getMetaData(FndOperationMeta opMeta, Logger log) throws SystemException {

      // Requires a non-empty operationName, because charAt(0) throws on an empty string; this runs
      // before the operation metadata is checked for null.
      javaOpName =
         Character.toLowerCase(operationName.charAt(0))
            + operationName.substring(1);

      meta.operation = opMeta;

      if (meta.operation == null)
         throw new SystemException(
            "Operation Meta data for handler '&1' doesn't exist in the Meta Cache!",
            handlerName);

      // Get the request parameter
      FndParameterMeta param = meta.operation.getRequestParameter();
      // A null request parameter marks the request as void, which later selects the context-only
      // method signature.
      prepareParameter(param, meta.req);

      // Get the response parameter.
      param = meta.operation.getResponseParameter();
      prepareParameter(param, meta.resp);
      // For a parameter-list response, isArray is taken from the operation's returnsArray flag.
      // intExtParamView reads it to return a RETURN_VALUE array whole or only its first record.
      if (meta.resp.intView.isParamList)
         meta.resp.isArray = meta.operation.returnsArray();

      if (log.debug) {
         log.debug(
            "Internal input parameter '&1' fetched from Meta Cache",
            meta.req.intView.clsName);
         log.debug(
            "External input parameter '&1' fetched from Meta Cache",
            meta.req.extView.clsName);
         log.debug(
            "Internal output parameter '&1' fetched from Meta Cache",
            meta.resp.intView.clsName);
         log.debug(
            "External output parameter '&1' fetched from Meta Cache",
            meta.resp.extView.clsName);
      }

      // Directions depend on the external views, which prepareParameter set just above, so this
      // must follow both prepareParameter calls.
      setNamespace();
      reqDirection = (meta.req.extView.isParamList ? FndRecordFormat.REQUEST : null);
      respDirection = (meta.resp.extView.isParamList ? FndRecordFormat.RESPONSE : null);
   }

   /**
    * Copies one parameter's metadata into a Meta.Parameter. Its internal view must be present,
    * because isParameterListView is called on it. A null parameter meta only sets isVoid.
    */
   private void prepareParameter(FndParameterMeta mPar, Meta.Parameter param) {

      if (mPar != null) {
         param.isArray = mPar.isArray();
         param.isQryCond = mPar.isQueryCondition();

         param.intView.view = mPar.getInternalView();
         param.intView.clsName = getViewClassName(param.intView.view, param.isArray);
         param.intView.isParamList = param.intView.view.isParameterListView();

         // For a parameter-list internal view, the external view is loaded separately and may be
         // null; then its class name is null and it is not a parameter list.
         if (param.intView.isParamList) {
            // There is other (that is 'External') parameter view for this property.
            param.extView.view = mPar.getExternalView();
            param.extView.clsName = getViewClassName(param.extView.view, param.isArray);
            param.extView.isParamList = (param.extView.view != null)
               ? param.extView.view.isParameterListView()
               : false;
         }
         else {
            // Only 'Internal view' exist for this property
            param.extView = param.intView;
         }
      }
      else
         param.isVoid = true;
   }

   /**
    * Returns null for a missing view; otherwise the view class name, with "Array" appended for
    * array parameters, e.g. "CustomerView" becomes "CustomerViewArray".
    */
   private String getViewClassName(FndRecordMeta viewMeta, boolean isArray) {

      if (viewMeta == null)
         return null;
      String name = viewMeta.getViewClassName();
      return isArray ? (name + "Array") : name;
   }

   private void setNamespace() {

      // The namespace is always computed with the RESPONSE direction, and formatResponse uses it.
      FndRecordFormat.Direction recDir = FndRecordFormat.RESPONSE;
      namespace = FndJ2eeMetaUtil.getNamespaceForOperation(meta.operation, recDir);
   }

   /**
    * Resolves the handler's public method named javaOpName. A void request means a signature of
    * (FndContext); otherwise it is (record class, FndContext). The record class is FndQueryRecord
    * for query conditions and the internal request view class otherwise.
    */
   private Method getMethod(FndActivityLocal handler, Logger log) throws SystemException {

      Method op = null;
      try {
         Class[] params;

         if (meta.req.isVoid)
            params = new Class[]{FndContext.class};
         else {
            Class recCls =
               (meta.req.isQryCond)
                  ? FndQueryRecord.class
                  : Class.forName(meta.req.intView.clsName);
            params = new Class[]{recCls, FndContext.class};
         }
         op = handler.getClass().getMethod(javaOpName, params);
      }
      catch (ClassNotFoundException ex) {
         throw new SystemException(ex, "Unable to load class '&1'", meta.req.intView.clsName);
      }
      catch (NoSuchMethodException ex) {
         throw new SystemException(
            ex,
            "Method '&1' does not exist in class '&2'",
            javaOpName,
            meta.req.intView.clsName);
      }

      if (log.debug)
         log.debug("Method '&1.&2' loaded", meta.req.intView.clsName, javaOpName);

      return op;
   }

   /**
    * Returns the current thread's FndContext after letting the addToContext hook modify it.
    */
   private FndContext getFndContext(Logger log) throws IfsException {

      FndContext ctx = FndContext.getCurrentContext();
      if (log.debug)
         log.debug(
            "Current context '&1@&2",
            ctx.getClass().getName(),
            ctx.hashCode());

      addToContext(ctx);
      return ctx;
   }

   /**
    * Argument order must match the signature chosen by getMethod: the input record first and the
    * context last, or the context alone for void requests.
    */
   private Object[] prepareParams(Object request, Logger log) throws IfsException {
      if (log.debug)
         log.debug("Preparing parameters for method invocation...");

      if (meta.req.isVoid) {
         return new Object[]{getFndContext(log)};
      }
      else {
         return new Object[]{parseInput(request, log), getFndContext(log)};
      }
   }

   /**
    * Instantiates the view class through its no-argument constructor. For query-condition
    * parameters the record is wrapped in an FndQueryRecord, so the class must then be an
    * FndAbstractRecord subclass.
    */
   private Object createView(Meta.Parameter.ParamView view) throws SystemException {

      Object rec = null;
      try {
         rec = Class.forName(view.clsName).newInstance();
         if (view.getParameter().isQryCond)
            rec = new FndQueryRecord((FndAbstractRecord) rec);
      }
      catch (ClassNotFoundException ex) {
         throw new SystemException(ex, "Unable to load class '&1'", view.clsName);
      }
      catch (InstantiationException ex) {
         throw new SystemException(ex, "Error when instantiating class '&1'", view.clsName);
      }
      catch (IllegalAccessException ex) {
         throw new SystemException(ex, "Error when accessing class '&1'", view.clsName);
      }
      return rec;
   }

   private Object parseInput(Object inData, Logger log) throws IfsException {

      // A parameter-list request without an external view takes no payload, so inData is ignored
      // and an empty internal view is returned.
      if (meta.req.intView.isParamList && meta.req.extView.view == null)
         return createView(meta.req.intView);

      Object view;
      // Only a record counts as already parsed; any other input, including an array, goes through
      // doParseInput, which by default accepts only byte[].
      if (inData instanceof FndAbstractRecord) {
         if (log.debug)
            log.debug("Incomming parameter is already parsed");
         view = inData;
      }
      else {
         if (log.debug)
            log.debug("Parsing non-void input parameter");

         // The external view is created here and then filled by doParseInput; subclasses may
         // return a different object from the hook.
         view = createView(meta.req.extView);
         view = doParseInput(inData, view, log);

         if (log.debug)
            log.debug(
               "Input parameter '&1' successfully parsed:\n&2\n.",
               view.getClass().getName(),
               (meta.req.isArray)
                  ? FndDebug.formatDebugArrayRecord((FndAbstractArray) view)
                  : FndDebug.formatDebugRecord((FndAbstractRecord) view));
      }

      // When the internal view is a parameter list distinct from the external view, the parsed
      // external record is placed inside a new internal parameter-list record.
      if (meta.req.intView.isParamList && !meta.req.intView.equals(meta.req.extView))
         return (FndAbstractRecord) intExtParamView((FndAbstractRecord) view, meta.req.intView, true, log);
      else
         return view;
   }

   /**
    * Maps between a parameter-list view and its payload. For a request it creates a new internal
    * record and stores rec in its single IN or IN_OUT aggregate attribute. For a response it
    * extracts the record or array from the single OUT, IN_OUT or RETURN_VALUE attribute of rec.
    */
   private Object intExtParamView(
      FndAbstractRecord rec,
      Meta.Parameter.ParamView intParMeta,
      boolean isRequest,
      Logger log) throws SystemException {

      if (log.debug)
         log.debug(
            "Fixing &1ternal parameter view. &2ternal view is:\n&3\n.",
            (isRequest ? "in" : "ex"),
            (isRequest ? "Ex" : "In"),
            FndDebug.formatDebugRecord(rec));

      // Precondition: the internal view must be a parameter list view, whatever the direction.
      if (!intParMeta.view.isParameterListView())
         throw new SystemException("View '&1' is not a parameter list view", intParMeta.clsName);

      FndAbstractRecord extRec = null;
      FndAbstractRecord intRec;
      FndAbstractArray retArr = null;

      if (isRequest) {
         Object obj = createView(intParMeta);
         if (obj == null || !(obj instanceof FndAbstractRecord))
            throw new SystemException("View '&1' is null or not a record", intParMeta.clsName);
         intRec = (FndAbstractRecord) obj;
         extRec = rec;
      }
      else
         intRec = rec;

      // Every attribute is scanned; a second matching attribute throws inside the loop, and no
      // match throws after it, so exactly one must match.
      int cnt = intRec.getAttributeCount();
      FndAttribute attr;
      FndAttributeMeta.Direction attrDirection;
      boolean found = false;

      for (int i = 0; i < cnt; i++) {
         attr = intRec.getAttribute(i);
         attrDirection = attr.getMeta().getDirection();

         if (checkDirection(attrDirection, isRequest)) {
            if (log.debug)
               log.debug("Found attribute '&1' that meets requirements", attr.getName());

            if (found)
               throw new SystemException(
                  "View '&1' must not contain more then one parameter for the direction.",
                  intParMeta.clsName);

            // Only reachable for responses, since checkDirection excludes RETURN_VALUE for
            // requests. For a single-record response the array is reduced to its element at index
            // 0.
            if (attrDirection == FndAttributeMeta.RETURN_VALUE && attr instanceof FndAbstractArray) {
               if (meta.resp.isArray)
                  retArr = (FndAbstractArray) attr;
               else
                  extRec = FndAttributeInternals.internalGet((FndAbstractArray) attr, 0);
            }
            else {
               // Non-return attributes must be aggregates so that a record can be set into them or
               // read from them.
               if (!(attr instanceof FndAbstractAggregate))
                  throw new SystemException(
                     "Attribute '&1' in view '&2' is not an aggregate.",
                     attr.getName(),
                     intParMeta.clsName);

               if (isRequest)
                  FndAttributeInternals.internalSetRecord((FndAbstractAggregate) attr, extRec);
               else
                  extRec = FndAttributeInternals.internalGetRecord((FndAbstractAggregate) attr);

            }
            found = true;
         }
      }
      if (!found)
         throw new SystemException(
            "View '&1' must contain exatly one parameter for direction.",
            intParMeta.clsName);

      if (log.debug) {
         String debugStr = null;
         if (isRequest)
            debugStr = FndDebug.formatDebugRecord(intRec);
         else if (retArr != null)
            debugStr = FndDebug.formatDebugArrayRecord(retArr);
         else if (extRec != null)
            debugStr = FndDebug.formatDebugRecord(extRec);
         log.debug(
            "&1ternal parameter view created:\n&2\n.",
            (isRequest ? "In" : "Ex"),
            debugStr);
      }
      // Requests return the filled internal record. Responses return the return-value array if one
      // was taken, and otherwise the extracted record, which may be null.
      return isRequest ? intRec : ((retArr == null) ? (Object)extRec : (Object)retArr);
   }

   /**
    * Requests match IN and IN_OUT; responses match OUT, IN_OUT and RETURN_VALUE, so an IN_OUT
    * attribute qualifies in both directions.
    */
   private boolean checkDirection(FndAttributeMeta.Direction direction, boolean isRequest) {

      if (isRequest)
         return (direction == FndAttributeMeta.IN || direction == FndAttributeMeta.IN_OUT);
      else
         return (direction == FndAttributeMeta.OUT || direction == FndAttributeMeta.IN_OUT
            || direction == FndAttributeMeta.RETURN_VALUE);
   }

   /**
    * Tag attached to the first debug message of invokeMethod.
    */
   Tags tag = new Tags("INVOKE");

   private Object invokeMethod(
      Method method,
      FndActivityLocal handler,
      Object[] params,
      Logger log) throws IfsException {

      if (log.debug) {
         log.debug(
            tag,
            "Trying to invoke method '&1.&2()'...",
            method.getDeclaringClass().getName(),
            method.getName());
         // For void requests params[0] is the FndContext, so neither record nor array logging
         // applies.
         if (params[0] instanceof FndAbstractRecord)
            log.debug(
               "==>Invoking operation with record parameter:\n&1\n.",
               FndDebug.formatDebugRecord((FndAbstractRecord) params[0]));
         else if (params[0] instanceof FndAbstractArray)
            log.debug(
               "==>Invoking operation with array parameter:\n&1\n.",
               FndDebug.formatDebugArrayRecord((FndAbstractArray) params[0]));
      }

      FndResultWrapper result = null;
      try {
         // The handler method's return value is cast to FndResultWrapper, and only the record and
         // array wrappers below are unwrapped.
         result = (FndResultWrapper) method.invoke(handler, params);
      }
      catch (InvocationTargetException e) {
         log.error(e, "Caught InvocationTargetException while calling '&1'", method.getName());
         throw getInvocationException(e, method.getName());
      }
      catch (IllegalAccessException e) {
         throw new SystemException(e, "Error while accessing method '&1'", method.getName());
      }

      if (log.debug)
         log.debug("Method &1 succesfully executed.", method.getName());

      // Unwraps to the internal result object, which prepareResult may map further.
      if (result instanceof FndRecordResultWrapper)
         return ((FndRecordResultWrapper) result).getResult();

      if (result instanceof FndArrayResultWrapper)
         return ((FndArrayResultWrapper) result).getResult();

      throw new SystemException("Not supported result class '&1'", result.getClass().getName());
   }

   /**
    * Logs the raw result, then returns null for asynchronous calls without any mapping. For
    * synchronous calls a parameter-list record response that differs from the external view is
    * mapped.
    */
   private Object prepareResult(Object result, boolean synchronous, Logger log) throws IfsException {

      if (log.debug) {
         if (result == null)
            log.debug("Response is null!");
         else if (result instanceof FndAbstractRecord)
            log.debug(
               "Trying to format response XML using result view \n&1\n",
               FndDebug.formatDebugRecord((FndAbstractRecord) result));
         else if (result instanceof FndAbstractArray)
            log.debug(
               "Trying to format response XML using result view array \n&1\n",
               FndDebug.formatDebugArrayRecord((FndAbstractArray) result));
         else
            log.debug("Trying to format response of type '&1'", result.getClass().getName());
      }

      if (!synchronous)
         return null;

      if (meta.resp.intView.isParamList
         && result instanceof FndAbstractRecord
         && !meta.resp.intView.equals(meta.resp.extView)) {
         // Without an external response view there is no payload to return, so the result becomes
         // null and formatResponse yields null.
         if (meta.resp.extView.view == null)
            result = null;
         else
            result = intExtParamView(
               (FndAbstractRecord) result,
               meta.resp.intView,
               false,
               log);
      }
      return result;
   }

   /**
    * Formats the outdata to final XML format by using the parameter structure.
    */
   public byte[] formatResponse(Object result) throws IfsException {

      // Serializes a record or array using the namespace and respDirection fixed at construction;
      // a null result gives null bytes and any other type throws.
      if (result == null)
         return null;
      if (result instanceof FndAbstractRecord)
         return FndXmlUtil.formatRecord(
            (FndAbstractRecord) result,
            false,
            namespace,
            respDirection);
      else if (result instanceof FndAbstractArray)
         return FndXmlUtil.formatRecordArray(
            (FndAbstractArray) result,
            false,
            namespace,
            respDirection);
      else
         throw new SystemException(
            "Unknown response type '&1'",
            result.getClass().getName());
   }
}
