package ifs.fnd.sf.cache;

import ifs.fnd.base.IfsException;

/**
 * This interface is used to be able to build FndCacheable objects.
 */
public interface FndCacheItemFactory
{  
   /**
    * Build a item object based on the identifier.
    * @param identifier the identifier which identifies the item(-s) wanted. 
    * The implementator of this method should define this parameter.
    * @return a FndCacheable object containing the information identified by the identifier, 
    * or null if none can be found.
    */
   public FndCacheable getCacheItem(String identifier) throws IfsException;
}
