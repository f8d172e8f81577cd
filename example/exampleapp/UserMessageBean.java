package exampleapp;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsException;
import ifs.fnd.entities.fnduser.FndUser;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.serialization.FndSerializationUtil;
import ifs.fnd.sf.j2ee.FndMessageBean;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.MessageListener;

/**
 * The example's message bean: receives messages about users on the queue UserMessageQueue. The
 * body of a message is an FndUser in the framework's serialization format; the bean logs the
 * operation, the user of the body and the application user it runs as.
 */
@MessageDriven(name = "UserMessage", messageListenerInterface = MessageListener.class, activationConfig = {
   @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue"),
   @ActivationConfigProperty(propertyName = "destination", propertyValue = "UserMessageQueue") })
public class UserMessageBean extends FndMessageBean
{
   @Override
   protected void invoke(String operation, byte[] inBody) throws IfsException
   {
      FndUser user = new FndUser();
      FndSerializationUtil.parseRecord(inBody, user);
      Logger log = LogMgr.getClassLogger(UserMessageBean.class);
      if (log.info)
         log.info("UserMessage &1 on user &2 run by &3", operation, user.identity.getValue(), FndContext.getCurrentApplicationUser());
   }
}
