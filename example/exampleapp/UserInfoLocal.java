package exampleapp;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsException;
import ifs.fnd.entities.fnduser.FndUser;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.remote.j2ee.FndArrayResultWrapper;
import ifs.fnd.remote.j2ee.FndInvocationResult;
import ifs.fnd.remote.j2ee.FndRecordResultWrapper;
import ifs.fnd.sf.j2ee.FndActivityLocal;

import javax.ejb.Local;

/**
 * Local view of the example activity UserInfo.
 */
@Local
public interface UserInfoLocal extends FndActivityLocal
{
   FndInvocationResult listOperations(byte[] inHeader, byte[] inBody);

   /** Body in and out: an FndUser; fails when the user does not exist. */
   FndInvocationResult getUser(byte[] inHeader, byte[] inBody);

   /** The user of the key in, the user out; fails when the user does not exist. */
   FndRecordResultWrapper findUser(FndUser user, FndContext ctx) throws IfsException;

   FndArrayResultWrapper findUsers(FndQueryRecord query, FndContext ctx) throws IfsException;

   FndArrayResultWrapper listLanguages(FndQueryRecord query, FndContext ctx) throws IfsException;
}
