package ifs.fnd.sf.cache;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementation of a generic cache used to store information that are "expensive" in some
 * way to get to, e.g. image data that has to be read over network or data that has to be
 * retreived from some other application via JNI. The FndCacheItemFactory specifies how an
 * item is retrieved if missing from the cache.
 * 
 * This class will have no maximum size and will grow if new items are added.
 * Use of a different identifier in FndCacheable objects will result in different views of the
 * same data.
 * 
 * <b>Example:</b>
 * <pre>
 * Say that you have a DB function that requires ~0.5 seconds to run. At the same time you
 * need to run that function in a method that may be called once every 10 second, thus using 5%
 * of the servers resources. If the output of the DB function is cached for 2 minutes, the
 * servers resources used will drop to < 1%. There is also no need to flush the cache since the
 * method will build it up again after however long it thinks the caches lifetime should be
 * set.
 *<pre>
 *<code>
 * ...
 * public FndCacheManager cacheManager;
 * ...
 * cacheManager = new FndCacheManager(new item factory());
 * ...
 * ...
 * FndCacheable cacheItem = cacheManager.get(identifier);
 * Object object = cacheItem.getObject();
 * </code>
 *</pre>
 */

public class FndCacheManager
{
   private final FndCacheItemFactory cachableItemFactory;
   /**
    * Protected so subclasses can replace the map after construction. ConcurrentHashMap rejects
    * null keys and values.
    */
   protected Map<String,FndCacheable> cache;
   
   /**
    * Constructor for class FndCacheManager which creates a new cache manager.
    */
   private FndCacheManager()
   {
      // no default ctor since cache has to have a itemFactory
    cachableItemFactory = null;   
   }
   
   /**
    * Constructor for class FndCacheManager which creates a new cache manager.
    * @param pItemFactory Specifies an implemented method that will retreive a specified item
    * if it is missing from the cache
    */
   public FndCacheManager( FndCacheItemFactory pItemFactory )
   {
      cache = new ConcurrentHashMap<String,FndCacheable>( 256 );
      cachableItemFactory = pItemFactory;
   }
   
   /**
    * Constructor for class FndCacheManager which creates a new cache manager.
    * @param pItemFactory Specifies an implemented method that will retreive a specified item
    * if it is missing from the cache
    * @param pInitialCapacity Sets the inititial cache size in number of stored items.
    */   
   public FndCacheManager( FndCacheItemFactory pItemFactory, int pInitialCapacity )
   {
      cache = new ConcurrentHashMap<String ,FndCacheable>( pInitialCapacity );
      cachableItemFactory = pItemFactory;      
   }
   
   /**
    * Get the current object regardless if it has "expired" or not.
    * @param identifier The item to retreive
    */
   private FndCacheable getCache(String identifier) throws SystemException
   {
      // Only get() checks for this. find() and remove() pass the identifier straight to the map,
      // where a null key throws NullPointerException.
      if (identifier == null || identifier.equals(""))
         throw new SystemException("FNDCACHENOID:Can not get cache item with no identifier");

      return cache.get(identifier);
   }

   /**
    * Remove a cached object from the cache.
    * @param identifier The object to remove.
    */
   private void removeCache(String identifier)
   {
      cache.remove(identifier);
   }
   
   /**
    * Adds or replaces a cached object.
    */
   private void put(FndCacheable object)
   {
      // The key is the item's own identifier, not the one requested. A factory returning a
      // different identifier stores the item where the next get() for the request will not find
      // it.
      cache.put(object.getIdentifier(), object);
   }
      
   /**
    * Retreive an item directly from its identifier and insert it into cache  
    * @param identifier The object to retreive.
    */   
   private FndCacheable refresh(String identifier) throws IfsException {

      // When the factory returns null, nothing is stored, so every later get() for that identifier
      // calls the factory again.
      FndCacheable item = cachableItemFactory.getCacheItem(identifier);
      
      if (item != null)
      {
         put(item);
         return item;
      } else 
            return null;         
   }
   
   /**
    * Retreive the object from cache. If object is missing or expired,
    * the object is retreived directly from it's source.
    * 
    * @param identifier The cacheable object to be retrieved.
    * @return The requested object, or null if not found
    */
    public FndCacheable get(String identifier) throws IfsException 
    {
        // The check and the refresh are not atomic. Concurrent callers may each call the factory
        // for the same identifier, and the last put wins.
        FndCacheable cacheItem = getCache(identifier);

        if (cacheItem == null)
           return refresh(identifier);
        
        if (cacheItem.isExpired())
        {
           // The entry is removed first, so if the refresh returns null the identifier is gone
           // from the cache.
           removeCache(identifier);
           return refresh(identifier);
         }
         else
         {
           return cacheItem;
         }
    }
    
    /**
     * Retreive an object from cache. The object might be missing or expired.
     * @param identifier the identifier of the object to be retreived.
     * @return The object identified or null if not found.
     */
    public FndCacheable find(String identifier)
    {
      // Does not check expiry or call the factory, so it may return an expired item.
      return cache.get(identifier);
    }

    /**
     * Remove an object from cache.
     */
    public void remove(String identifier)
    {
      removeCache(identifier);
    }

    /**
     * Remove all objects from the cache.
     */
    public void clear()
    {
      cache.clear();
    }  
}
