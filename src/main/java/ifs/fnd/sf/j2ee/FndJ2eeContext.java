package ifs.fnd.sf.j2ee;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.SystemException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndRecord;
import ifs.fnd.service.IfsProperties;
import ifs.fnd.service.Util;
import ifs.fnd.sf.FndServerContext;
import ifs.fnd.sf.storage.FndStorage;
import ifs.fnd.sf.storage.FndTransaction;
import ifs.fnd.util.SimpleStack;

import javax.ejb.EJBTransactionRequiredException;
import javax.ejb.TransactionRequiredLocalException;
import javax.sql.DataSource;

/**
 * Implementation of a J2EE server-side Context.
 */
public final class FndJ2eeContext extends FndServerContext
{
   /** Whether a standard entity is executing. */
   private transient boolean insideFndEntityBean;

   /** Whether debugger privileges have been granted for the application user. */
   private transient Boolean debuggerRoleGranted;

   /** Keeps track of the EJB methods being executed on this context */
   private final transient SimpleStack<FndEjbMethod> currentMethods = Util.newSimpleStack();

   /** The DataSource for the session bean/context. */
   private transient DataSource dataSource;

   private final transient IfsProperties ifsProperties;


   /**
    * Creates a FndContext instance.
    * Should only be invoked by FndJ2eeFramework.
    */
   public FndJ2eeContext()
   {
      // Taken once per context, so property changes made later are not seen through
      // getIfsProperties().
      ifsProperties = IfsProperties.getSnapshot();
      setBaseServerMethodSecurity(false);

      Logger log = getClassLogger();
      if( log.debug )
         log.debug("New FndJ2eeContext created (&1)", Integer.valueOf(hashCode()));
   }


   /**
    * Gets the current J2EE context.
    */
   public static FndJ2eeContext getCurrentJ2eeContext()
   {
      // Throws ClassCastException if the current context is not an FndJ2eeContext.
      return (FndJ2eeContext)FndContext.getCurrentContext();
   }


   @Override
   protected void debugToRecord( FndRecord rec )
   {
      super.debugToRecord(rec);
      FndRecord ctx = new FndRecord("FND_J2EE_CONTEXT");
      addToDebugRecord(Boolean.valueOf(insideFndEntityBean), "INSIDE_FND_ENTITY_BEAN", ctx);
      addToDebugRecord(debuggerRoleGranted, "DEBUGGER_ROLE_GRANTED", ctx);
      addToDebugRecord(currentMethods, "CURRENT_METHODS", ctx);
      addToDebugRecord(dataSource, "DATA_SOURCE", ctx);
      addToDebugRecord(ctx, rec);
   }


   public void setInsideFndEntityBean( boolean flag )
   {
      insideFndEntityBean = flag;
   }


   @Override
   public FndStorage getStandardStorageWrapper()
      throws SystemException
   {
      Logger log = LogMgr.getCallSequenceLogger();
      if( log.debug )
         log.debug("insideFndEntityBean=" + insideFndEntityBean + " getStorageContext()=" + getStorageContext());

      // The handler is only returned outside a standard entity and when no storage context is set;
      // otherwise the result is null.
      if( !insideFndEntityBean && getStorageContext() == null )
      {
         if( log.debug )
            log.debug("   calling bean &1", "Standard_Entity_Handler");
         return StandardEntityHandlerFactory.lookupHandler();
      }
      else
         return null;
   }


   @Override
   public void checkRuntimeException( RuntimeException err, String param )
      throws SystemException
   {
      // Only TransactionRequiredLocalException (EJB 2) and EJBTransactionRequiredException (EJB 3) are
      // converted; any other runtime exception returns normally here.
      if( err instanceof TransactionRequiredLocalException || err instanceof EJBTransactionRequiredException )
         throw new SystemException("TRANSREQUIRED: Standard storage operation [&1] has been called outside transaction scope. The transaction behavior for operation [&2] may need to be changed to \"Required\".", param, getActivityOperation());
   }


   // Call stack handling
   // -------------------
   //
   // Every time an EJB method starts, the Method is pushed to the call stack. When a
   // method terminates, the Method is popped from the stack. In order to check if we are
   // in the middle of calling a method the code merely checks if the stack is empty or not.
   //
   // In order to get the currently executing Bean, the code checks if the stack is empty
   // and if not, takes the bean of the most recent entry in the stack.

   /**
    * Pushes a method onto the call stack.
    */
   void pushCurrentMethod( FndEjbMethod method )
   {
      Logger log = getClassLogger();
      if( log.debug )
         log.debug("PUSH Method to stack (&1):\n (+) &2\n&3", Integer.valueOf(hashCode()), method, listMethodStack());
      // Pushed after logging, so the logged stack shows the state before the push.
      currentMethods.push(method);
   }


   private String listMethodStack()
   {
      StringBuilder buf = new StringBuilder();
      // Listed such that the most recent is at the top.
      for( int i = currentMethods.size(); i > 0; --i )
      {
         buf.append("     ");
         buf.append(currentMethods.get(i-1));
         buf.append('\n');
      }
      return buf.toString();
   }


   /**
    * Pops a method from the call stack.
    * The given method must be the one on top of the stack.
    */
   void popCurrentMethod( FndEjbMethod method )
   {
      // Pops before comparing by identity, so a mismatched method is still removed before the
      // exception is thrown.
      if( currentMethods.pop() != method )
         throw new IllegalArgumentException("Illegal argument to popCurrentMethod(): " + method);

      // Logged after the pop, so the listing shows the remaining stack.
      Logger log = getClassLogger();
      if( log.debug )
         log.debug("POP Method from stack (&1):\n (-) &2\n&3", Integer.valueOf(hashCode()), method, listMethodStack());
   }


   boolean isMethodStackEmpty()
   {
      return currentMethods.empty();
   }


   int getMethodStackSize()
   {
      return currentMethods.size();
   }


   /**
    * Gets the EJB bean instance currently executing. Throws an IllegalStateException
    * if no bean instance is executing.
    */
   public FndAbstractBean getCurrentBean()
   {
      FndAbstractBean bean = findCurrentBean();
      if( bean == null )
        throw new IllegalStateException("The internal stack with currently executing EJB methods is empty.");
      return bean;
   }


   /**
    * Gets the EJB bean currently executing. Returns null if no bean is executing.
    */
   public FndAbstractBean findCurrentBean()
   {
      Logger log = getClassLogger();
      if( log.debug )
         log.debug("Current bean stack (&1):\n&2", Integer.valueOf(hashCode()), listMethodStack());

      if( currentMethods.empty() )
         return null;
      // Only the top entry counts; a nested call on another bean hides the outer bean until it is
      // popped.
      return currentMethods.peek().getBean();
   }


   FndEjbMethod getCurrentEjbMethod()
   {
      return currentMethods.empty() ? null : currentMethods.peek();
   }


   FndDependentBean getCurrentDependentBean()
   {
      // IllegalStateException results both from an empty stack and from a bean that is not an
      // FndDependentBean.
      FndAbstractBean bean = getCurrentBean();
      if( bean instanceof FndDependentBean )
         return (FndDependentBean)bean;
      else
         throw new IllegalStateException("Currently executing bean is not an instance of FndDependentBean: " + bean);
   }


   /**
    * Returns null both when no bean is executing and when the top bean is not an FndDependentBean.
    */
   FndDependentBean findCurrentDependentBean()
   {
      FndAbstractBean bean = findCurrentBean();
      return (bean != null && bean instanceof FndDependentBean) ? (FndDependentBean)bean : null;
   }


   /**
    * Needs an executing FndDependentBean; otherwise IllegalStateException is thrown.
    */
   public FndImplementationLocal getImplementationBean( Class cls )
      throws SystemException
   {
      return getCurrentDependentBean().getReferencedBean(cls);
   }


   /**
    * Gets the currently active set of base server implementation. For J2EE, this method must always return "J2EE".
    */
   @Override
   public String getCurrentImplementation()
   {
      return "J2EE";
   }


   /**
    * Checks if debugging is allowed for the application user.
    */
   @Override
   public boolean isDebuggingAllowed()
   {
      // An unset flag counts as not allowed.
      return debuggerRoleGranted == null ? false : debuggerRoleGranted.booleanValue();
   }


   /**
    * Lets callers tell an unset flag from an explicit false.
    */
   public boolean isDebuggerRoleGrantedSet()
   {
      return debuggerRoleGranted != null;
   }


   /**
    * Saves the debugger flag.
    */
   public void setDebuggerRoleGranted( boolean flag )
   {
      // Autoboxed; once set, the flag can never return to null.
      debuggerRoleGranted = flag;
   }


   /**
    * Gets the FndTransaction object representing the current transaction.
    */
   @Override
   public FndTransaction getCurrentTransaction()
   {
      FndEjbMethod method = getCurrentEjbMethod();
      // The transaction belongs to the innermost EJB method; null if no method runs or none is
      // attached.
      return method == null ? null : method.getFndTransaction();
   }


   /**
    * Gets the DataSource object.
    */
   public DataSource getDataSource()
   {
      // Null unless set; the connection manager then falls back to the bean's DataSource.
      return dataSource;
   }


   /**
    * Sets the DataSource object.
    */
   public void setDataSource( DataSource dataSource )
   {
      this.dataSource = dataSource;
   }


   /**
    * Gets the IfsProperties snapshot captured when this context was created.
    */
   public IfsProperties getIfsProperties()
   {
      return ifsProperties;
   }
}
