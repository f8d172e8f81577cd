/*
 * Three PL/SQL entry points, each taking a PlsqlInvocation and returning one; FndPlsqlAccess
 * forwards each of them to the context's storage wrapper when one is set.
 */
package ifs.fnd.sf.storage;

import ifs.fnd.base.IfsException;
import ifs.fnd.services.plsqlserver.PlsqlInvocation;

public interface FndPlsqlStorage {
	
	  PlsqlInvocation invoke(PlsqlInvocation plsqlInvocation) throws IfsException;
	  
	  PlsqlInvocation invokeSelect(PlsqlInvocation plsqlInvocation) throws IfsException;
	  
	  PlsqlInvocation invokeQuery(PlsqlInvocation plsqlInvocation) throws IfsException;

	}
