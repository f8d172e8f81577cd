package ifs.fnd.entities.fnduser;

/**
 * Value object class for context data of the user.
 */

public class FndUserData {

   private final String identity;
   private final String oracleUser;
   private final String directoryId;

   /**
    * Package-private, so instances come from FndUserCache; values are copied here, and later
    * changes to the record are not reflected.
    */
   FndUserData(FndUser fndUser) {
      this.identity = fndUser.identity.getValue();
      this.oracleUser = fndUser.oracleUser.getValue();
      this.directoryId = fndUser.directoryId.getValue();
   }

   /**
    * Get user identity (name).
    * @return user identity
    */
   public String getIdentity() {
      return identity;
   }

   /**
    * Get user oracle user.
    * @return oracle user
    */
   public String getOracleUser() {
      return oracleUser;
   }

    /**
    * Get user web user.
    * @return web user
    */
   public String getDirectoryId() {
      return directoryId;
   }
}
