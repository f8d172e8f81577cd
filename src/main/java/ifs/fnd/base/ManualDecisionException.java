package ifs.fnd.base;

/**
 Used when a manual decision should be taken.
 */

public class ManualDecisionException extends IfsException
{
   /**
    * No constructor takes a cause; every one sets the type MANUAL_DECISION.
    */
   public ManualDecisionException(FndTranslatableText msg, String... params)
   {
     super(MANUAL_DECISION, msg, params);
   }

   public ManualDecisionException(String msg, String... params)
   {
      super(MANUAL_DECISION, msg, params); 
   }
}
