package ifs.fnd.remote;

import ifs.fnd.base.FndContext;
import ifs.fnd.log.Logger;

/**
 * A context object that is transmitted to remote locations.
 */
public class FndRemoteContext extends FndContext
{
   /**
    * At debug level, logs each new context with its hash code so instances can be told apart.
    */
   public FndRemoteContext()
   {
      Logger log = getClassLogger();
      if (log.debug) log.debug("New FndRemoteContext created (&1)",hashCode());
   }
}
