/*
 * Holds JMS connection factories found by JNDI name. init must run before getConnectionFactory,
 * which returns null until then.
 */
package ifs.fnd.sf.j2ee;

import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;

import javax.jms.ConnectionFactory;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public enum FndConnectionFactory {
  
  DEFAULT("BatchProcessorFactory");
  
  private final String name;
  private ConnectionFactory connFactory; 
  
  private FndConnectionFactory (String name){
    this.name = name;
  }
  
  public String getName() {
    return name;
  }
  
  public ConnectionFactory getConnectionFactory(){
    return connFactory;
  }
  
  
  public static void init(Logger log) {
    if(log.info){
      log.info("Initializing FndConnectionFactory enumeration");
    }
    // In the application named ifsapp-main the plain name is used; elsewhere it gets a "java:/"
    // prefix, for example "java:/BatchProcessorFactory".
    boolean isMain = "ifsapp-main".equals(LogMgr.getApplicationName());
    for (FndConnectionFactory cf : values()) {
        String jndiName = isMain ? cf.getName() : "java:/" + cf.getName();
        try {
          cf.connFactory = InitialContext.doLookup(jndiName);
        } catch (NamingException e) {
          String errorMsg = "Failed to lookup JNDI name [&1] for FndConnectionFactory enum [&2]";
          log.error(e, errorMsg, jndiName, cf.name());
          // A failed lookup stops init, so constants after it are not looked up.
          throw new IfsRuntimeException(e,errorMsg, jndiName, cf.name());
        }
      if(log.info) {
        log.info("Looked up FndConnectionFactory [&1] with JNDI name [&2]", cf.name(), jndiName);
      }
    }
  }
}
