package ifs.fnd.sf.j2ee;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.service.IfsProperties;
import ifs.fnd.sf.FndServerFramework;
import ifs.fnd.sf.storage.FndConnection;
import ifs.fnd.sf.storage.FndConnectionManager;
import ifs.fnd.sf.storage.FndOracleStatementForOracle;
import ifs.fnd.sf.storage.FndStatement;
import ifs.fnd.sf.storage.FndStorageUtil;

/**
   Top level class for the J2EE server-side framework.
*/
public class FndJ2eeFramework extends FndServerFramework
{
   /**
    * Cached after the first lookup; volatile so other threads see the cached value.
    */
   private static volatile String appOwnerDirectoryId = null;


   /**
    * Gets the directory id for the application owner.
    */
   public static String getAppOwnerDirectoryId()
      throws IfsException
   {
      // Unsynchronized check, so concurrent first calls may each do the lookup and the last write
      // wins. A null result is not cached, so the lookup then repeats.
      if( appOwnerDirectoryId == null )
         appOwnerDirectoryId = FndStorageUtil.getApplicationUser(IfsProperties.getSnapshot().getApplicationOwner());
      return appOwnerDirectoryId;
   }


   /**
    * Gets the type of the framework: "J2EE".
    */
   @Override
   public String getType()
   {
      return "J2EE";
   }


   /**
    * Creates a J2EE server-side context for the current thread.
    */
   @Override
   public FndContext newContext()
   {
      // One new context per call, each with its own method stack and property snapshot.
      return new FndJ2eeContext();
   }


   /**
      Creates a FndJ2eeConnectionManager.
   */
   @Override
   public FndConnectionManager newConnectionManager()
   {
      return new FndJ2eeConnectionManager();
   }


   /**
    * Creates a new FndOracleStatementForOracle.
    */
   @Override
   public FndStatement newStatement( FndConnection connection )
   {
      // Every connection gets an Oracle statement.
      return new FndOracleStatementForOracle(connection);
   }


   /**
    * Invoked when the J2EE framework is initialized.
    */
   public static void init()
   {
      Logger log = LogMgr.getFrameworkLogger();
      if( log.info )
         log.info("Initializing J2EE framework");
   }


   /**
    * Invoked when the J2EE framework is shutdown.
    */
   public static void shutdown()
   {
      Logger log = LogMgr.getFrameworkLogger();
      if( log.info )
         log.info("Shutting down J2EE framework");
   }
}
