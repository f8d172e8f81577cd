package ifs.fnd.entities.fnduser;

import ifs.fnd.base.IfsException;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.sf.storage.FndEntityHandler;

//
//
// This is the Handler class for FndUser.
// 

public class FndUserHandler  extends FndEntityHandler
{
   /**
    * Package-private, so callers obtain handlers through FndUserHandlerFactory.
    */
   FndUserHandler()
   {
   }
   
   /**
    * Loads one specific business object
    * @param record
    * @return
    * @throws IfsException
    */
   public FndUser getFndUser(FndUser record) throws IfsException
   {
      // Every public operation is bracketed by beforeCall and afterCall; afterCall sits in finally
      // so it runs even when get or query throws.
      beforeCall("getFndUser");
      try
      {
         return ((FndUser)get(record));
      }
      finally
      {
         afterCall();
      }
   }
   
   /**
    * Loads a filtered array of business objects
    * @param record
    * @return
    * @throws IfsException
    */
   public FndUserArray queryFndUser(FndQueryRecord record) throws IfsException
   {
      beforeCall("queryFndUser");
      try
      {
         FndUserArray result = new FndUserArray();
         query(record, result);
         return(result);
      }
      finally
      {
         afterCall();
      }
   }
}
