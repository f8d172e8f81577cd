/*
 * Clears one named cache, all of them, or a class implementing FndClearableCache whose name
 * follows a prefix, depending on the type string given to perform. Each named type is compared
 * without regard to case. The all-instances value sets a flag that makes every named branch run. A
 * found flag records whether anything matched, so an unmatched type is only logged as an error and
 * no exception is raised.
 */
package ifs.fnd.sf.admin;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.entities.fnduser.FndUserCache;
import ifs.fnd.log.Logger;
import ifs.fnd.services.plsqlserver.service.SecuritySupervisor;
import ifs.fnd.sf.cache.FndClearableCache;
import ifs.fnd.sf.storage.FndFilterCache;
import ifs.fnd.sf.storage.FndStorageInstallationCache;

public final class ClearCacheOperation
{
	public static final String ALL_CACHE_INSTANCES    = "All_Cache_Instances";
	public static final String BASE_SERVER_CONFIG_CACHE = "Base_Server_Config_Cache";
	public static final String PLSQL_GATEWAY_SECURITY_CACHE = "Plsql_Gateway_Security_Cache";
	public static final String STORAGE_INSTALLATION_CACHE = "Storage_Installation_Cache";
	public static final String FND_USER_CACHE              = "Fnd_User_Cache";
	public static final String FND_FILTER_CACHE            = "Fnd_Filter_Cache";
	/**
	 * This prefix is followed directly by a fully qualified class name, so the all-instances value
	 * never reaches such a cache.
	 */
	public static final String FND_CLEARABLE_CACHE            = "Fnd_Clearable_Cache:";
	
	public void perform(String pCacheType, Logger log) throws IfsException
	{
		// checked is true only for the all-instances value and forces each named branch below;
		// found stays false when nothing matches.
		boolean checked = false;
		boolean found = false;
		
		if (ALL_CACHE_INSTANCES.equalsIgnoreCase(pCacheType))
			checked = true;
			
		if (checked || BASE_SERVER_CONFIG_CACHE.equalsIgnoreCase(pCacheType))
		{
			found = true;
		}
		if (checked || PLSQL_GATEWAY_SECURITY_CACHE.equalsIgnoreCase(pCacheType))
		{
			found = true;
			new SecuritySupervisor(null).clearCache();
		}
		if (checked || STORAGE_INSTALLATION_CACHE.equalsIgnoreCase(pCacheType))
		{
			found = true;
			FndStorageInstallationCache.clearCache();
		}
		if (checked || FND_USER_CACHE.equalsIgnoreCase(pCacheType))
		{
			found = true;
			FndUserCache.clearCache();
		}
		if (checked || FND_FILTER_CACHE.equalsIgnoreCase(pCacheType))
		{
			found = true;
			FndFilterCache.clearCache();
		}
		
		// This branch ignores checked and runs only for an explicit prefix, and unlike the
		// branches above, startsWith is case-sensitive.
		if (pCacheType.startsWith(FND_CLEARABLE_CACHE))
		{
			FndClearableCache cache = null;
			found = true;
			// For example, "Fnd_Clearable_Cache:a.b.MyCache" gives "a.b.MyCache".
			String className = pCacheType.substring(FND_CLEARABLE_CACHE.length()); // Class name stored after ':'
			try{
			// Reflection needs an accessible no-argument constructor, and a class that does not
			// implement the interface fails at the cast.
			cache = (FndClearableCache) Class.forName(className).newInstance();
			}
			catch(ClassNotFoundException e)
			{
				if (log.info)
                   log.info(e, "Call to FndClearableCache.clearCache() ignored. Unable to load class '&1'.", new Object[] {className});				
				// A missing class is only logged at info level, and since found is already true,
				// no error is logged below either.
				cache = null;
			}
			catch(InstantiationException e)
			{
				throw new SystemException(e, "FNDADMCLRCACHE_INSTANTIATION:Error instantiating class '&1': &2", className, e.getMessage());
			}
			catch(IllegalAccessException e)
			{
				throw new SystemException(e, "FNDADMCLRCACHE_ILLEGAL_ACCESS:Error accessing class '&1': &2", className, e.getMessage());
			}
			catch(ClassCastException e)
			{
				throw new SystemException(e, "FNDADMCLRCACHE_TYPECAST:Error typecasting class '&1' to FndClearableCache: &2", className, e.getMessage());
			}
				
			if (cache!=null)
				cache.clearCache();
		}
			
		
		
		if (!found)
		{
			// Log an error, since the cache type was not recognized.
			log.error("ClearCacheOperation: Ignored invalid cache type [&1]", new Object[] {pCacheType});
		}
	}
}
