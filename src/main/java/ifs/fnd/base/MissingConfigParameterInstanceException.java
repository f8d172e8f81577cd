package ifs.fnd.base;

/**
 * Thrown when an instance cannot be determined for a configuration parameter.
 */
public class MissingConfigParameterInstanceException extends ApplicationException {

   /**
    * The message identifier is passed unchanged to ApplicationException.
    */
   public MissingConfigParameterInstanceException(String msgID) {
      super(msgID);
   }

}
