package ifs.fnd.sf.storage;

import ifs.fnd.base.IfsException;
import ifs.fnd.services.plsqlserver.FndAbstractPlsqlWrapper;
import ifs.fnd.services.plsqlserver.PlsqlInvocation;
import ifs.fnd.sf.FndServerContext;

/**
 * Implementations of this class is called to perform PLSQL invocations.   
 */
public class FndPlsqlAccess extends FndAbstractPlsqlWrapper implements FndPlsqlStorage {  

/**
 * Invokes the specified PL/SQL statement.
 * <p>
 * Delegates to the standard storage wrapper of the current server context if one is set,
 * otherwise to the super class.
 * 
 * @param plsqlInvocation 		PL/SQL invocation to be performed
 * @return			returns the <code>PlsqlInvocation</code> object ready for consumption.
 */
@Override
public PlsqlInvocation invoke(PlsqlInvocation plsqlInvocation) throws IfsException 
{
  // The wrapper is looked up on every call, so it follows whatever the current server context
  // holds at that moment.
  FndServerContext ctx = FndServerContext.getCurrentServerContext();
  // A standard storage wrapper set on the context must implement FndPlsqlStorage, or this cast
  // fails.
  FndPlsqlStorage  wrapper = (FndPlsqlStorage)ctx.getStandardStorageWrapper();
  if (wrapper != null) 
  {    
     try {
        return wrapper.invoke(plsqlInvocation);
     } catch (java.lang.RuntimeException err) {
        // Only invoke passes runtime exceptions to the context. If that check returns, the
        // original exception is rethrown unchanged.
        ctx.checkRuntimeException(err, "invoke");
        throw err;
     }
  }
  // Without a wrapper the superclass performs the invocation.
  return super.invoke(plsqlInvocation);
}


@Override
public PlsqlInvocation invokeSelect(PlsqlInvocation plsqlInvocation)        throws IfsException 
{
  FndServerContext ctx = FndServerContext.getCurrentServerContext();
  FndPlsqlStorage  wrapper = (FndPlsqlStorage)ctx.getStandardStorageWrapper();
  if (wrapper != null) 
  {
	  // Unlike invoke, runtime exceptions pass through here without checkRuntimeException.
	  return wrapper.invokeSelect(plsqlInvocation);
  }
  return super.invokeSelect(plsqlInvocation);
}

@Override
public PlsqlInvocation invokeQuery(PlsqlInvocation plsqlInvocation)        throws IfsException 
{
	  FndServerContext ctx = FndServerContext.getCurrentServerContext();
	  FndPlsqlStorage  wrapper = (FndPlsqlStorage)ctx.getStandardStorageWrapper();
	  if (wrapper != null) 
	  {
		  return wrapper.invokeQuery(plsqlInvocation);
	  }
	  return super.invokeQuery(plsqlInvocation);
}
}
