/*
 * EJB remote interface with one method that takes a security parameter plus raw header and body
 * bytes and returns an FndInvocationResult.
 */
package ifs.fnd.remote.j2ee;

import ifs.fnd.remote.FndSkeletonParameter;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface FndRemoteInterface extends EJBObject 
{
	public FndInvocationResult listOperations(FndSkeletonParameter fndSecurity, byte[] inHeader, byte[] inBody) throws RemoteException; 
}
