package ifs.fnd.sf.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ifs.fnd.entities.fnduser.FndUser;
import ifs.fnd.log.LogMgr;
import ifs.fnd.services.plsqlserver.AttributeString;

import org.junit.Test;

/**
 * ifs.fnd.services.plsqlserver.AttributeString as FndSqlStorageUtil builds and reads it.
 */
public class AttributeStringTest
{
   @Test
   public void attributeStringOfARecordIsReadBackIntoARecord() throws Exception
   {
      standin.oracle.StandInContext.open("alain");
      FndSqlStorageUtil util = new FndSqlStorageUtil(new FndSqlStorage(), LogMgr.getDatabaseLogger());
      FndUser user = new FndUser();
      user.identity.setValue("NEW");
      user.directoryId.setValue("new.user");
      user.description.setValue("A\u00e9");

      // Set attributes by column.
      AttributeString all = new AttributeString(user, false);
      // directoryId is written under its column name WEB_USER, not under its attribute name.
      assertEquals("IDENTITY\u001FNEW\u001EDESCRIPTION\u001FA\u00e9\u001EWEB_USER\u001Fnew.user\u001E", all.toString());

      AttributeString built = new AttributeString();
      util.appendToAttributeString(built, user.identity);
      util.appendToAttributeString(built, user.directoryId);
      built.add("ORACLE_USER", null);
      FndUser read = new FndUser();
      util.convertAttributeStringToRecord(read, built.toString(), null);
      assertEquals("NEW", read.identity.getValue());
      assertEquals("new.user", read.directoryId.getValue());
      assertTrue(read.oracleUser.isNull());
      // The null item is kept in the string with an empty value, yet it reads back as a null
      // attribute.
      assertEquals("", built.getItemValue("ORACLE_USER"));
   }
}
