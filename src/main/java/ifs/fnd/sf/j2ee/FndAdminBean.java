package ifs.fnd.sf.j2ee;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.Message;
import javax.jms.MessageListener;

/**
   Receives the admin messages of the framework's topic FndAdminTopic and hands each one to
   FndAdminProcessor. Being a topic, every server of the application gets every message.
*/
@MessageDriven(name = "FndAdminBean", activationConfig = {
   @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Topic"),
   @ActivationConfigProperty(propertyName = "destination", propertyValue = "FndAdminTopic") })
public class FndAdminBean implements MessageListener
{
   /**
    * Processes one admin message; a message that fails with a runtime exception is rolled back.
    */
   @Override
   public void onMessage( Message m )
   {
      FndAdminProcessor.proccessRequest(m);
   }
}
