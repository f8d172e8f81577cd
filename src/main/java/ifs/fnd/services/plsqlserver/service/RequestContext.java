/*
 * Holds the per-request database state. It applies the request language to the current server
 * context, opens a gateway connection for the given user, and takes the application owner prefix
 * and the user name. Procedure calls go through a processor on that connection that is created on
 * first use, and a security supervisor is built over this context. close releases the connection
 * and drops the logger, after which getLogger returns null.
 */
package ifs.fnd.services.plsqlserver.service;

import ifs.fnd.base.SystemException;
import ifs.fnd.buffer.Buffer;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.sf.FndServerContext;
import ifs.fnd.sf.storage.FndConnection;
import ifs.fnd.sf.storage.FndConnectionManager;
import ifs.fnd.sf.storage.FndPlsqlConfig;

public abstract class RequestContext
{

   //===============================================================
   // Instance variables
   //===============================================================

   private final String fndUser;
   private final String appOwner;
   private final String dbPrefix;
   private final FndConnection connection;
   /**
    * Created on the first call and reused for the rest of the context's life.
    */
   private PlsqlProcessor bufferProcessor;
   private final SecuritySupervisor security;

   private Logger log;

   //===============================================================
   // Construction
   //===============================================================

   public RequestContext(String user, String language) throws Exception
   {
      log = LogMgr.getDatabaseLogger();

      FndServerContext ctx = FndServerContext.getCurrentServerContext();

      ctx.setLanguageAndLocale(language);
      if (log.trace)
         log.trace("Called FndServerContext.setLanguageAndLocale(): language=&1 locale=&2", language, ctx.getLocale());

      appOwner = FndPlsqlConfig.getApplicationOwner();
      // E.g. owner APPOWNER gives prefix "APPOWNER."; a null or empty owner gives an empty prefix.
      dbPrefix = PlsqlUtil.isEmpty(appOwner) ? "" : appOwner + ".";

      FndConnectionManager mgr = ctx.getConnectionManager();
      this.connection = mgr.getPlsqlGatewayConnection(user);
      // The user name is read from the connection, not taken from the user argument.
      this.fndUser = this.connection.getFndUser();

      // Built last, after every other field has been set.
      this.security = new SecuritySupervisor(this);
   }

   //===============================================================
   // API
   //===============================================================

   private PlsqlProcessor getBufferProcessor()
   {
      if (this.bufferProcessor == null)
         this.bufferProcessor = new PlsqlProcessor(this.connection, new WebRequestBufferTypeMap());
      return this.bufferProcessor;
   }

   public void call(String sql, Buffer vars) throws Exception
   {
      BufferCommandInstance cmd = new BufferCommandInstance(sql, vars);
      // Runs the block with the buffer's variables through the web request type map and asks for
      // no ref cursor.
      getBufferProcessor().call(cmd, false);
   }

   public void close()
   {
      try
      {
         if (connection != null)
            connection.close();
      }
      catch (SystemException | RuntimeException any)
      {
         // Errors while closing are logged and swallowed, so close itself does not throw them.
         log.error(any, "Ignored error when closing request context: &1", any.getMessage());
      }
      // Dropped even when closing failed, so getLogger returns null from then on.
      log = null;
   }

   public String getApplicationOwner()
   {
      return this.appOwner;
   }

   public String getFndUser()
   {
      return this.fndUser;
   }

   public String getDbPrefix()
   {
      return this.dbPrefix;
   }

   public SecuritySupervisor getSecuritySupervisor()
   {
      return this.security;
   }

   public Buffer createNewBuffer()
   {
      return PlsqlUtil.createNewBuffer();
   }

   //===============================================================
   // INTERNAL methods
   //===============================================================

   Logger getLogger()
   {
      return log;
   }

   public FndConnection getDatabaseConnection()
   {
      return this.connection;
   }

}
