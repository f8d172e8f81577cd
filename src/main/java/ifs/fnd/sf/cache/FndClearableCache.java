package ifs.fnd.sf.cache;

/**
 * Interface implemented by caches that can be cleared through ClearCacheOperation,
 * using the cache type "Fnd_Clearable_Cache:" followed by the implementing class name.
 * The implementing class must have a public no-argument constructor.
 */

public interface FndClearableCache 
{   
   /**
    * Clears the cache. 
    */
   public void clearCache();

}
