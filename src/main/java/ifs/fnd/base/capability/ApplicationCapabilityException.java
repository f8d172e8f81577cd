/*
 * Checked exception that carries a message and the IOException that caused it.
 */
package ifs.fnd.base.capability;

import java.io.IOException;

public class ApplicationCapabilityException extends Exception {

   public ApplicationCapabilityException(String msg, IOException ex) {
      super(msg, ex);
   }
}
