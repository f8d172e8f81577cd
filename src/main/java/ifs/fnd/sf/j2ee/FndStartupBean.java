package ifs.fnd.sf.j2ee;

import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.Singleton;
import javax.ejb.Startup;

/**
 * Starts the J2EE framework when its EJB module starts and shuts it down when the module stops.
 * The data sources are looked up first, because every bean copies FndDataSource.FNDBAS when it is
 * constructed.
 */
@Singleton
@Startup
public class FndStartupBean
{
   @PostConstruct
   void start()
   {
      Logger log = LogMgr.getFrameworkLogger();
      FndDataSource.init(log);
      FndConnectionFactory.init(log);
      FndJ2eeFramework.init();
   }


   @PreDestroy
   void stop()
   {
      FndJ2eeFramework.shutdown();
   }
}
