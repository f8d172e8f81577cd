package ifs.fnd.sf.j2ee.meta;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.container.AppServer;

public class FndJ2eeMetaCacheTest
{
   @Test
   public void probe() throws Exception
   {
      AppServer.start();
      FndApplicationMeta app = FndJ2eeMetaCache.getApplication();
      System.out.println(app.getConfigInfo());
      FndOperationMeta op = app.getOperation("UserInfo", "FindUsers");
      System.out.println(FndJ2eeMetaUtil.getNamespaceForOperation(op, ifs.fnd.record.serialization.FndRecordFormat.REQUEST));
      try {
         Object o = new javax.naming.InitialContext().lookup("java:app/server-ejb/UserInfo");
         System.out.println("LOOKUP OK " + o);
      } catch (Exception e) { System.out.println("LOOKUP FAIL " + e); }
      ifs.fnd.entities.fnduser.FndUserArray arr = new ifs.fnd.entities.fnduser.FndUserArray();
      ifs.fnd.entities.fnduser.FndUser u = new ifs.fnd.entities.fnduser.FndUser(); u.identity.setValue("ALAIN"); u.description.setValue("Alain"); arr.add(u);
      System.out.println(new String(ifs.fnd.record.serialization.FndXmlUtil.formatRecordArray(arr, false, FndJ2eeMetaUtil.getNamespaceForOperation(op, ifs.fnd.record.serialization.FndRecordFormat.RESPONSE), null), "UTF-8"));
      ifs.fnd.record.FndQueryRecord q = new ifs.fnd.record.FndQueryRecord(new ifs.fnd.entities.fnduser.FndUser());
      ifs.fnd.record.serialization.FndXmlUtil.parseRecord("<FND_USER_QUERY><CONDITION><FND_USER><IDENTITY>ALAIN</IDENTITY></FND_USER></CONDITION></FND_USER_QUERY>".getBytes("UTF-8"), q, ifs.fnd.record.serialization.FndRecordFormat.REQUEST);
      System.out.println(ifs.fnd.base.FndDebug.formatDebugRecord(q));
      System.out.println(FndJ2eeMetaUtil.formatWsdl("UserInfo", "http://localhost/soap"));
   }
}
