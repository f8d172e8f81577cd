/*
 * Holds the JDBC data sources found by JNDI name. init must run before getDataSource, which
 * returns null until then; FndAbstractBean reads FNDBAS when a bean is built.
 */
package ifs.fnd.sf.j2ee;

import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public enum FndDataSource {

  FNDBAS("jdbc/fndbas"),
  FNDBASXA("jdbc/fndbasXA");

  private final String jndiName;
  private DataSource dataSource;
  

  private FndDataSource(String jndi) {
    jndiName = jndi;
  }

  public String getJndiName() {
    return jndiName;
  }

  public DataSource getDataSource() {
    return dataSource;
  }

  public static void init(Logger log) {
    if(log.info){
      log.info("Initializing DataSource enumeration");
    }
    boolean isMain = "ifsapp-main".equals(LogMgr.getApplicationName());
    for (FndDataSource ds : values()) {
        // Inside ifsapp-main the name is used as is; otherwise it is prefixed, for example
        // "java:/jdbc/fndbas".
        String jndiName = isMain ? ds.getJndiName() : "java:/" + ds.getJndiName();
        try {
          ds.dataSource = InitialContext.doLookup(jndiName);
        } catch (NamingException e) {
          String errorMsg = "Failed to lookup JNDI name [&1] for FndDataSource enum [&2]";
          log.error(e, errorMsg, jndiName, ds.name());
          // A lookup error stops init, so the remaining constants keep a null data source.
          throw new IfsRuntimeException(e,errorMsg, jndiName, ds.name());
        }
      if(log.info) {
        log.info("Looked up DataSource [&1] with JNDI name [&2]", ds.name(), jndiName);
      }
    }
  }
}
