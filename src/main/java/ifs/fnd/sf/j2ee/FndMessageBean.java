package ifs.fnd.sf.j2ee;

import ifs.fnd.base.IfsException;
import ifs.fnd.entities.fnduser.FndUserCache;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

/**
   Base class for message driven beans that pass incoming messages on to invoke().
*/
public abstract class FndMessageBean implements MessageDrivenBean, MessageListener
{
   /**
    * Set by the container before any message is delivered.
    */
   private MessageDrivenContext messageDrivenContext;


   /**
    * Method required by EJB.  Gives the context for the EJB instance.
    * MessageDrivenBeans do not have a "home", so there is no mechanism
    * to get a reference to a specific Bean instance.
    */
   @Override
   public void setMessageDrivenContext( MessageDrivenContext ctx )
   {
      messageDrivenContext = ctx;
   }


   /**
    * Remove method that is required by EJB.
    */
   @Override
   public void ejbRemove()
   {
      messageDrivenContext = null;
   }


   // Action methods
   // --------------------

   /**
    * Invoked by onMessage().
    */
   protected abstract void invoke( String operation, byte[] inBody )
      throws IfsException;


   /**
    * JMS listener method receiving ObjectMessages that contain a FndMessage.
    */
   @Override
   public void onMessage( Message m )
   {
      try
      {
         // The casts throw ClassCastException for other message types, which the catch below does
         // not cover.
         FndMessage message = (FndMessage)((ObjectMessage)m).getObject();

         FndJ2eeContext ctx = FndJ2eeContext.getCurrentJ2eeContext();

         String runAsIdentity = message.getRunAsIdentity();
         // The JMS caller principal is the application user whose privilege is checked (a new
         // context has none). Impersonation only when the privilege is granted and an identity
         // was sent.
         ctx.setApplicationUser(messageDrivenContext.getCallerPrincipal().getName());
         if( FndUserCache.isSystemPrivilegeGranted("IMPERSONATE USER") && runAsIdentity != null )
            ctx.setApplicationUser(runAsIdentity);

         // The operation name comes from the "Operation" string property and is null if that
         // property is absent.
         invoke(m.getStringProperty("Operation"), message.getInBody());
      }
      catch (IllegalStateException | IfsException | JMSException e)
      {
         // The message could not be processed; rethrown as an unchecked exception.
         throw new EJBException(e);
      }
   }
}
