package ifs.fnd.entities.fnduser;

/**
 * This class contains method for creating the Handler class for
 * <p/>
 * FndUser
 */

public final class FndUserHandlerFactory
{
   private FndUserHandlerFactory() { }

   public static FndUserHandler getHandler()
   {
      // A new handler is created on every call; nothing is cached or shared.
      return(new FndUserHandler());
   }
}
