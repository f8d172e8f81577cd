/*
 * Runs a batch of client commands against the database and turns database failures into framework
 * exceptions. Each public invoke variant funnels into invokeImpl, which builds a per-call context
 * and processor, walks the commands in order, sends select statements to the query path and the
 * rest to the call path, and clears each executed statement. The context and processor live in
 * instance fields for a single call and are reset afterwards, so a call must finish before the
 * next one starts on the same instance. Separate entry points use a fresh context's security
 * supervisor to clear its cache or to answer authorization queries. A nested converter turns query
 * result buffers into record arrays.
 */
package ifs.fnd.services.plsqlserver.service;

import ifs.fnd.base.ApplicationException;
import ifs.fnd.base.FndDebug;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.BufferIterator;
import ifs.fnd.buffer.Item;
import ifs.fnd.buffer.ItemNotFoundException;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.internal.FndRecordInternals;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndArray;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndAttributeType;
import ifs.fnd.record.FndBinary;
import ifs.fnd.record.FndDecimal;
import ifs.fnd.record.FndNumber;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.FndText;
import ifs.fnd.record.FndTimestamp;
import ifs.fnd.service.Util;
import ifs.fnd.services.plsqlserver.AuthorizationInfo;
import ifs.fnd.services.plsqlserver.AuthorizationObject;
import ifs.fnd.services.plsqlserver.AuthorizationObjectArray;
import ifs.fnd.services.plsqlserver.Command;
import ifs.fnd.services.plsqlserver.PlsqlInvocation;
import ifs.fnd.services.plsqlserver.TypeOfEnumeration;
import ifs.fnd.sf.FndServerContext;
import ifs.fnd.sf.storage.FndRefCursor;
import ifs.fnd.util.Str;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlsqlInvocationProcessor
{

   //===============================================================
   // Inner classes
   //===============================================================

   class TempApplicationException extends ApplicationException
   {
      private static final long serialVersionUID = -8833114181367199892L;
      final String oraCode;
      final String msg;

      /**
       * oraCode holds the code part of a database error and msg holds the text after the package
       * prefix; msg also becomes the exception message.
       */
      private TempApplicationException(Throwable any, String oraCode, String msg)
      {
         super(any, msg);
         this.oraCode = oraCode;
         this.msg = msg;
      }

      /**
       * Rebuilds "code: text" and adds a colon only when the code lacks one; e.g. oraCode
       * "ORA-20110:" and msg "Not allowed" give "ORA-20110: Not allowed".
       */
      @Override
      public String getExtraInfo()
      {
         StringBuilder sb = new StringBuilder();
         sb.append(oraCode);
         if (!oraCode.endsWith(":"))
            sb.append(":");
         sb.append(' ').append(msg);
         return sb.toString();
      }
   }

   //===============================================================
   // Instance variables
   //===============================================================

   private PlsqlInvocationContext context;
   /**
    * Set only through the two-argument constructor; when true, each command instance gets the
    * context's security supervisor, otherwise it gets null.
    */
   private boolean fndSecurityChecks;
   /**
    * Created per invocation from the current context and set back to null when invokeImpl ends, so
    * subclasses may use it only during an invocation, e.g. in executeQuery or
    * executeExtendedCommand.
    */
   protected PlsqlProcessor processor;

   //===============================================================
   // Construction
   //===============================================================

   public PlsqlInvocationProcessor(Object creator)
   {
   }

   public PlsqlInvocationProcessor(Object creator, boolean security)
   {
      this(creator);
      this.fndSecurityChecks = security;
   }

   //===============================================================
   // API
   //===============================================================

   public PlsqlInvocation invoke(PlsqlInvocation plsqlInvocation) throws IfsException
   {
      // Runs every command, allowing both queries and calls.
      return (PlsqlInvocation)invokeImpl(plsqlInvocation, false, false, false);
   }

   public PlsqlInvocation invokeSelect(PlsqlInvocation plsqlInvocation) throws IfsException
   {
      // A non-select command throws INVOKESELECT, but commands before it in the list have already
      // run.
      return (PlsqlInvocation)invokeImpl(plsqlInvocation, true, false, false);
   }

   public PlsqlInvocation invokeQuery(PlsqlInvocation plsqlInvocation) throws IfsException
   {
      // Allows a single command only.
      return (PlsqlInvocation)invokeImpl(plsqlInvocation, false, true, false);
   }

   public FndRefCursor invokeRefCursor(PlsqlInvocation plsqlInvocation) throws IfsException
   {
      // Allows a single command and returns the cursor from the call instead of the invocation; on
      // success the context is not closed here.
      return (FndRefCursor)invokeImpl(plsqlInvocation, false, true, true);
   }

   //===============================================================
   // Customization
   //===============================================================

   protected void prepareInvoke(PlsqlInvocation plsqlInvocation, PlsqlInvocationContext context, FndServerContext ctx) throws Exception
   {
   }

   protected void finishInvoke(PlsqlInvocation plsqlInvocation) throws Exception
   {
   }

   protected void invokeFailed()
   {
   }

   /**
    * Returning true makes invokeImpl skip the standard handling of the command, including the
    * clearing of its statement.
    */
   protected boolean executeExtendedCommand(Command command) throws Exception
   {
      return false;
   }

   /**
    * Runs the select first and only then formats its result into the command.
    */
   protected void executeQuery(RecordCommandInstance instance) throws Exception
   {
      processor.query(instance);
      instance.formatResult();
   }

   //===============================================================
   // Implementation
   //===============================================================

   private Object invokeImpl(PlsqlInvocation plsqlInvocation, boolean onlySelect, boolean oneCmdOnly, boolean returnRefCursor) throws IfsException
   {
      FndServerContext ctx = FndServerContext.getCurrentServerContext();
      Logger log = LogMgr.getDatabaseLogger();
      try
      {
         FndRefCursor refCursor = null;

         if (log.debug)
         {
            log.debug("Invocation input: onlySelect=&1 oneCmdOnly=&2 returnRefCursor=&3", onlySelect, oneCmdOnly, returnRefCursor);
            log.debug(FndDebug.formatDebugRecord(plsqlInvocation));
         }

         ctx.getFndUserIdentity();

         // Checked before any context is created; e.g. two commands in ref cursor mode give
         // INVOKECURSORONE, two in query mode give INVOKEQUERYONE.
         if (oneCmdOnly && (plsqlInvocation.commands.size() > 1))
         {
            if (returnRefCursor)
               throw new SystemException(Texts.INVOKECURSORONE);
            else
               throw new SystemException(Texts.INVOKEQUERYONE);
         }

         context = createInvocationContext();
         // prepareInvoke runs before the processor exists, so it cannot rely on the processor
         // field.
         this.prepareInvoke(plsqlInvocation, context, ctx);

         // Create processor
         processor = createProcessor(context);

         // Process Each Command
         Command parent = null;
         for (int i = 0; i < plsqlInvocation.commands.size(); i++)
         {
            Command command = plsqlInvocation.commands.get(i);

            // Commands without a statement are skipped and leave the propagation parent unchanged.
            if (command.statement.isNull())
               continue;

            // Update propagation variables
            if (command.propagatedVariables.exist())
            {
               // A present but null propagatedVariables clears the parent, a non-null one makes
               // this command the parent of the following commands, and an absent one keeps the
               // earlier parent.
               parent = command.propagatedVariables.isNull() ? null : command;
            }

            if (executeExtendedCommand(command))
            {
            }
            else
            {
               // The supervisor is passed only when security checks were enabled at construction.
               RecordCommandInstance instance = new RecordCommandInstance(
                     command, parent, context, (fndSecurityChecks ? context.getSecuritySupervisor() : null), returnRefCursor);

               // Selects take the query path in every mode, so onlySelect only affects non-select
               // commands.
               if (instance.isSelectStatement())
               {
                  executeQuery(instance);
               }
               else if (onlySelect)
               {
                  throw new SystemException(Texts.INVOKESELECT);
               }
               else
               {
                  // Execute a PL/SQL block or call a procedure
                  refCursor = processor.call(instance, returnRefCursor);
                  // In ref cursor mode the rows stay in the returned cursor, so the command is not
                  // formatted.
                  if (!returnRefCursor)
                     instance.formatResult();
               }

               // Clear the statement and argument values
               command.statement.setNonExistent();
               // Extended commands keep their statement, since this step runs only for the
               // standard path.
               command.selectColumns.setNonExistent();
            }
         }

         // Runs only after all commands succeeded; an exception from it still goes through the
         // failure path.
         finishInvoke(plsqlInvocation);
         if (!returnRefCursor)
            return plsqlInvocation;
         else
            return refCursor;
      }
      catch (Throwable any)
      {
         // Every Throwable, including ones from prepareInvoke and the command-count check, leaves
         // here as an IfsException built by convertError.
         invokeFailed();
         // No cursor is returned on failure, so the context is not needed in ref cursor mode either.
         if (context != null && returnRefCursor)
            context.close();
         throw convertError(any, "invoke");
      }
      finally
      {
         // In ref cursor mode the context is closed only on failure; in every mode both fields are
         // reset so the next call starts without them.
         if (context != null && !returnRefCursor)
            context.close();
         context = null;
         processor = null;
      }
   }

   protected PlsqlInvocationContext createInvocationContext() throws Exception
   {
      return new PlsqlInvocationContext();
   }

   protected PlsqlProcessor createProcessor(PlsqlInvocationContext context)
   {
      // Each invocation gets a new processor bound to the context's connection and the invocation
      // type map.
      return new PlsqlProcessor(context.getDatabaseConnection(), new PlsqlInvocationBufferTypeMap());
   }

   public PlsqlInvocation clearSecurityCache(PlsqlInvocation plsqlInvocation) throws IfsException
   {
      try
      {
         // Opens its own context, clears the supervisor's cache and returns the input unchanged;
         // finally closes the context.
         context = new PlsqlInvocationContext();
         SecuritySupervisor security = context.getSecuritySupervisor();
         security.clearCache();
         return plsqlInvocation;
      }
      catch (Throwable any)
      {
         throw convertError(any, "clearSecurityCache");
      }
      finally
      {
         if (context != null)
            context.close();
         context = null;
      }
   }

   public AuthorizationInfo getAuthorizationInfo(AuthorizationInfo authorizationInfo) throws IfsException
   {
      try
      {
         context = new PlsqlInvocationContext();
         // Builds a security query from the requested objects, lets the supervisor fill the result
         // buffer, then marks each object in place.
         Buffer command = convertToSecurityQueryCommand(authorizationInfo.authorizations);
         Buffer result = context.createNewBuffer();
         SecuritySupervisor security = context.getSecuritySupervisor();
         security.performSecurityQuery(command, result);
         convertSecurityQueryResult(result, authorizationInfo.authorizations);
         return authorizationInfo;
      }
      catch (Throwable any)
      {
         throw convertError(any, "getAuthorizationInfo");
      }
      finally
      {
         if (context != null)
            context.close();
         context = null;
      }
   }

   private Buffer convertToSecurityQueryCommand(AuthorizationObjectArray arr) throws SystemException
   {
      Buffer buf = context.createNewBuffer();
      int count = arr.size();
      for (int i = 0; i < count; i++)
      {
         AuthorizationObject obj = arr.get(i);
         String name = obj.name.getValue();
         String type = convertToItemType(obj.typeOf.getValue());
         // Each object becomes a valueless item named after it with its mapped type, so the answer
         // can be read back by name.
         buf.addItem(new Item(name, type, null, null));
      }
      Buffer command = context.createNewBuffer();
      // The command is a buffer with METHOD set to SecurityQuery and DATA holding the item list.
      command.addItem("METHOD", "SecurityQuery");
      command.addItem("DATA", buf);
      return command;
   }

   private String convertToItemType(TypeOfEnumeration.Enum type) throws SystemException
   {
      // VIEW_TYPE and PACKAGE_TYPE both map to T, METHOD_TYPE to P and PRES_OBJECT_TYPE to R; any
      // other value, null included, throws BADAUTHTYPE.
      if (type == TypeOfEnumeration.Enum.VIEW_TYPE)
         return "T";
      if (type == TypeOfEnumeration.Enum.PACKAGE_TYPE)
         return "T";
      if (type == TypeOfEnumeration.Enum.METHOD_TYPE)
         return "P";
      if (type == TypeOfEnumeration.Enum.PRES_OBJECT_TYPE)
         return "R";
      throw new SystemException(Texts.BADAUTHTYPE);
   }

   private void convertSecurityQueryResult(Buffer result, AuthorizationObjectArray arr) throws ItemNotFoundException
   {
      Buffer data = result.getBuffer("DATA");
      int count = arr.size();
      for (int i = 0; i < count; i++)
      {
         AuthorizationObject obj = arr.get(i);
         // An object is authorized exactly when an item with its name appears in the result DATA
         // buffer, since getItemPosition is negative otherwise.
         obj.authorized.setValue(data.getItemPosition(obj.name.getValue()) >= 0);
      }
   }

   private IfsException convertError(Throwable any, String operation) throws IfsException
   {
      Logger log = LogMgr.getDatabaseLogger();
      // Trace level logs the full stack; info level logs the stack only for runtime exceptions and
      // just the text for others.
      if (log.trace)
      {
         log.trace(any, " Error in &1:", operation);
      }
      else if (log.info)
      {
         log.info(" Error in &1:", operation);
         if (any instanceof RuntimeException)
            log.info(any);
         else
            log.info(any.toString());
      }

      String msg = any.getMessage();
      IfsException ifsErr = null;
      // A null message cannot be parsed, so the throwable's toString becomes the message.
      if (msg == null)
      {
         ifsErr = new SystemException(any, any.toString());
      }
      else
      {
         String patternString = "(?<err>ORA-[0-9]{5}: )(\\w*\\.\\w*: )(?<msg>(.|\\r|(\\n(?!ORA-[0-9]{5}: )))*).*";
         Pattern pattern = Pattern.compile(patternString);
         Matcher matcher = pattern.matcher(msg);

         if (matcher.find())
         {
            ifsErr = new TempApplicationException(any, matcher.group("err").trim(), matcher.group("msg").trim());
         }
      }

      // Without a pattern match the text decides: ORA-20 codes give an application exception,
      // other ORA codes a system exception, an IfsException passes through unchanged, and anything
      // else is wrapped.
      if (ifsErr == null)
      {
         if (msg == null)
         {
            throw new AssertionError("msg cannot be null if ifs is null");
         }
         else if (msg.contains("ORA-20"))
         {
            // The extra info keeps the code-bearing text, while the message drops everything up to
            // the colon after the first dot.
            final String s = getOraError(msg);
            ifsErr = new ApplicationException(any, removeErrorCodes(s))
            {
               @Override
               public String getExtraInfo()
               {
                  return s;
               }
            };
         }
         else if (msg.contains("ORA-"))
            ifsErr = new SystemException(any, getOraError(msg));
         else if (any instanceof IfsException)
         {
            ifsErr = (IfsException)any;
         }
         else
         {
            ifsErr = new SystemException(any, msg);
         }
      }
      // fillInStackTrace resets the trace to this point, also for a passed-through IfsException.
      return (IfsException)ifsErr.fillInStackTrace();
   }

   private String getOraError(String msg)
   {
      int start = msg.indexOf("ORA-");
      if (start < 0)
         start = 0;
      int end = msg.indexOf("ORA-", start + 3);
      // If the first ORA- message ends with "PL/SQL: ", try to find the next ORA- message
      if (end > 0 && msg.substring(start, end).endsWith("PL/SQL: "))
         end = msg.indexOf("ORA-", end + 1);
      // If there are no more ORA- messages we end the string at the end of the string
      if (end < 0)
         end = msg.length();
      msg = msg.substring(start, end).trim();
      // A closing parenthesis with no opening one is dropped, e.g. "ORA-01403: no data found)"
      // becomes "ORA-01403: no data found".
      if (msg.endsWith(")") && msg.indexOf('(') < 0)
         msg = msg.substring(0, msg.length() - 1);
      return msg;
   }

   private String removeErrorCodes(String msg)
   {
      // Drops the text up to the first colon after the first dot, so "ORA-20110: Pkg.Check: Not
      // allowed" gives "Not allowed"; without a dot the search starts at index 1, so "ORA-20110:
      // Not allowed" also gives "Not allowed".
      int dotIndex = msg.indexOf('.');
      if (dotIndex < 0)
         dotIndex = 0;
      int colonIndex = msg.indexOf(':', dotIndex + 1);
      if (colonIndex > 0)
         msg = msg.substring(colonIndex + 1).trim();
      else
         msg = msg.trim();
      return msg;
   }

   public FndArray convertResultBufferToFndArray(Buffer buf) throws IfsException
   {
      // A new converter per call, so attribute metadata is shared only within one result buffer.
      return new BufferConverter().convertResultBufferToFndArray(buf);
   }

   /**
    * Caches metadata per column name and type, so all records built by one converter share the
    * same metadata objects.
    */
   public static final class BufferConverter
   {
      private final Map<String, FndAttributeMeta> metaAttributeMap = Util.newHashMap();

      private FndArray convertResultBufferToFndArray(Buffer buf) throws IfsException
      {
         FndArray arr = new FndArray();
         BufferIterator iter = buf.iterator();
         while (iter.hasNext())
         {
            // Each row is cleared after conversion and the whole input buffer at the end, so the
            // caller's buffer is empty afterwards.
            Buffer row = iter.next().getBuffer();
            FndAttributeInternals.internalAdd(arr, convertBufferToFndRecord(row));
            row.clear();
         }
         buf.clear();
         return arr;
      }

      /**
       * Attributes are added in buffer order under the item names.
       */
      public FndRecord convertBufferToFndRecord(Buffer buf) throws IfsException
      {
         FndRecord rec = new FndRecord();
         BufferIterator iter = buf.iterator();
         while (iter.hasNext())
            FndRecordInternals.add(rec, convertItemToFndAttribute(iter.next()));
         return rec;
      }

      private FndAttribute convertItemToFndAttribute(Item item) throws IfsException
      {
         String name = item.getName();
         String type = item.getType();
         String value = item.getString();

         FndAttribute attr;
         // A null type is turned into the string "null" because switching on a null String throws;
         // it then reaches the default branch. T and LPT both become text, and any unlisted type
         // throws SystemException naming it.
         switch (Str.nvl(type, "null"))
         {
         case "T":
         case "LPT":
            attr = new FndText(getMetaAttribute(FndAttributeType.TEXT, name));
            break;
         case "N":
            attr = new FndNumber(getMetaAttribute(FndAttributeType.NUMBER, name));
            break;
         case "DEC":
            attr = new FndDecimal(getMetaAttribute(FndAttributeType.DECIMAL, name));
            break;
         case "DTS":
            attr = new FndTimestamp(getMetaAttribute(FndAttributeType.TIMESTAMP, name));
            break;
         case "R.B64":
            attr = new FndBinary(getMetaAttribute(FndAttributeType.BINARY, name));
            break;
         default:
            throw new SystemException("Unexpected item type [&1] in query result buffer", type);
         }
         // The value is parsed from the item's string form, so the chosen attribute type decides
         // how the text is read.
         attr.parseString(value);
         return attr;
      }

      private FndAttributeMeta getMetaAttribute(FndAttributeType attrType, String name)
      {
         // The key joins name and type marker with '^', so a name seen with two types gets two
         // metadata objects.
         String key = name + '^' + attrType.getTypeMarker();
         FndAttributeMeta meta = metaAttributeMap.get(key);
         if (meta == null)
            metaAttributeMap.put(key, meta = new FndAttributeMeta(attrType, name));
         return meta;
      }
   }
}
