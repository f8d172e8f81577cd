package ifs.fnd.sf.cache;

/**
 * This interface is implemented by objects stored in a FndCacheManager.
 */
public interface FndCacheable
{   
   /**
    * Checks if the cacheObject is exired or not.
    * @return True when the object has expired
    */
   boolean isExpired();
   
   /**
    * returns the comparable identifier of the cacheable item.
    * @return the identifier for this cacheable item.
    */
   String getIdentifier();
   
   /**
    * Gets the object that has been cached.
    * @return the object cached
    */
   Object getObject();
}
