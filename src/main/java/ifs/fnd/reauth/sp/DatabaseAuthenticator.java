package ifs.fnd.reauth.sp;

import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.sf.j2ee.security.reauth.spi.AuthMethod;
import ifs.fnd.sf.j2ee.security.reauth.spi.Authenticator;
import ifs.fnd.sf.j2ee.security.reauth.spi.ReAuthenticationException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

/**
 * Re-authentication provider for AuthMethod.DATABASE: the user is authenticated again by opening
 * a database connection as that user, with the JDBC driver class (Config.JDBC_DRIVER_CLASS) and
 * URL (Config.AUTH_URL) it is given. The connection is closed at once.
 */
public class DatabaseAuthenticator extends Authenticator {

   @Override
   public void authenticate(String user, String password, Map props) throws ReAuthenticationException {
      Logger log = LogMgr.getSecurityLogger();
      String url = (String) props.get(Config.AUTH_URL);
      try {
         Class.forName((String) props.get(Config.JDBC_DRIVER_CLASS));
         Connection c = DriverManager.getConnection(url, user, password);
         c.close();
         if (log.debug) log.debug("User &1 re-authenticated against &2", user, url);
      }
      catch (ClassNotFoundException | SQLException e) {
         throw new ReAuthenticationException(e, "REAUTHFAILED: Re-authentication of user &1 failed: &2", user, e.getMessage());
      }
   }

   @Override
   public AuthMethod getAuthMethod() {
      return AuthMethod.DATABASE;
   }
}
