/*
 * Serializable payload that JMS ObjectMessages carry to FndMessageBean: a byte body and an
 * optional identity to run as when impersonation is allowed.
 */
package ifs.fnd.sf.j2ee;

import java.io.Serializable;

/**
 * Message object sent to the FndMessageBeans.
 */
class FndMessage implements Serializable
{
   private final String runAsIdentity;
   private final byte[] inBody;


   FndMessage( String runAsIdentity, byte[] inBody )
   {
      this.runAsIdentity = runAsIdentity;
      this.inBody = inBody;
   }


   String getRunAsIdentity()
   {
      return runAsIdentity;
   }


   byte[] getInBody()
   {
      return inBody;
   }
}
