/*
 * Handles administrative JMS messages by reading a method and a value from string properties and
 * dispatching on the method. Only CLEAR_CACHE is acted on, by passing the value as the cache type
 * to ClearCacheOperation. Other methods are traced and ignored.
 */
package ifs.fnd.sf.j2ee;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.sf.admin.ClearCacheOperation;

import javax.jms.JMSException;
import javax.jms.Message;

public final class FndAdminProcessor {

  // Message property names
  public static final String METHOD_PROPERTY_NAME = "METHOD";

  // Methods
  public static final String CLEAR_CACHE_METHOD = "CLEAR_CACHE";

  private FndAdminProcessor() {
    // Make sure this class cannot be instantiated
  }

  
  public static void proccessRequest(Message m) {
    Logger log = LogMgr.getFrameworkLogger();
    try {
      // The method and value are read from the admin_method and admin_value properties.
      String method = m.getStringProperty("admin_method");
      String value = m.getStringProperty("admin_value");
      if (log.trace) {
        log.trace("FndAdminProcessor: Started processing request for [&1] with value [&2]",method,value);
      }
      // A missing method property gives null, which makes the switch throw NullPointerException;
      // that is caught below as a RuntimeException.
      switch (method) {
      case CLEAR_CACHE_METHOD:
        clearCache(value);
        break;
      default:
        if(log.trace) {
          log.trace("FndAdminProcessor: Doesn't support requests for [&1]", method);
        }
        break;
      }
      if(log.trace){
        log.trace("FndAdminProcessor: Ended processing request for [&1] with value [&2]",method,value);
      }
    } catch (JMSException | IfsException | RuntimeException e) {
      log.error(e,"FndAdminProcessor: Unable to process request: &1",e.getMessage());
      if (e instanceof RuntimeException) {
        throw new IfsRuntimeException(e, "FndAdminProcessor failed to process message &1: &2", m.toString(),e.toString());
      }
    }
  }

  private static void clearCache(String cacheType) throws JMSException, IfsException {
    Logger log = LogMgr.getFrameworkLogger();
    if(log.trace){
      log.trace("FndAdminProcessor received clear cache request for: &1", cacheType);
    }
    ClearCacheOperation operation = new ClearCacheOperation();
    operation.perform(cacheType, log);
  }
}
