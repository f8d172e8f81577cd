/*
 * Holds a transaction's initialization key and user through package-private accessors, and reports
 * an id based on object identity that toString also uses.
 */
package ifs.fnd.sf.storage;

/**
 * Holds the initialization key and the user of a transaction.
 */
public class FndTransaction
{
   private String initializationKey;
   private String fndUser;

   String getInitializationKey()
   {
      return initializationKey;
   }

   void setInitializationKey( String key )
   {
      this.initializationKey = key;
   }

   String getFndUser()
   {
      return fndUser;
   }

   void setFndUser( String fndUser )
   {
      this.fndUser = fndUser;
   }

   public int getId()
   {
      // Identity hash codes are not guaranteed unique, so two live transactions can report the
      // same id.
      return System.identityHashCode(this);
   }

   @Override
   public String toString()
   {
      return "{FndTransaction: id="+getId()+" key="+initializationKey+"}";
   }
}
