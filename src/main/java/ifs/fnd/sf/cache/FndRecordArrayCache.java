/*
 * Caches record arrays by string identifier, keeping each one for a fixed lifespan. The nested
 * CacheFactory adapts an FndRecordArrayCacheItemFactory to FndCacheItemFactory by wrapping each
 * loaded array in an FndCacheItem with that lifespan. An FndCacheManager, or its weak-keyed
 * subclass when dynamic storage is requested, holds the items and reloads missing or expired ones
 * through the factory. get unwraps the cached object and can return a clone instead of the shared
 * instance.
 */
package ifs.fnd.sf.cache;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndAbstractArray;

public final class FndRecordArrayCache
{
   private FndCacheManager cache = null;
   private FndCacheItemFactory factory = null;
   
   /**
    * The lifespan is passed unchanged to every FndCacheItem, while the capacity only sizes the
    * initial map.
    */
   public FndRecordArrayCache(int pLifeSpan, FndRecordArrayCacheItemFactory pItemFactory, int pInitialCapacity)
   {
      factory = new CacheFactory(pItemFactory, pLifeSpan);
      cache = new FndCacheManager(factory, pInitialCapacity);
   }
   
   /**
    * With pDynamic true, the map has weak keys, so an entry may disappear once its identifier
    * string is no longer referenced elsewhere.
    */
   public FndRecordArrayCache(int pLifeSpan, FndRecordArrayCacheItemFactory pItemFactory, int pInitialCapacity, boolean pDynamic)
   {
      factory = new CacheFactory(pItemFactory, pLifeSpan);
      if (pDynamic)
         cache = new FndDynamicCacheManager(factory, pInitialCapacity);
      else
         cache = new FndCacheManager(factory, pInitialCapacity);
   }
   
   public FndAbstractArray get(String pIdentifier) throws IfsException
   {
      // A miss or an expired item triggers a load through CacheFactory, and null comes back when
      // the source has nothing to cache.
      FndCacheable cacheItem = cache.get(pIdentifier);
      
      if (cacheItem == null)
         return null;
      else
         return (FndAbstractArray) cacheItem.getObject();
   }
   
   /**
    * Without pClone the cached instance itself is returned, so later callers see any change made
    * to it.
    */
   public FndAbstractArray get(String pIdentifier, boolean pClone) throws IfsException
   {
      FndAbstractArray source = get(pIdentifier);

      // A null result is returned as it is and is never cloned.
      if (pClone && (source != null))
   	  try{
         source = (FndAbstractArray) source.clone();
         }
         catch (CloneNotSupportedException ex)
         {
            // This should really not happen since all objects in this cache should support cloning.
            throw new SystemException(ex,"RECARRCACHE:Unable to clone record array in cache.");            
   	  }
            
      return source;
   }
   
   public void remove(String pIdentifier) throws IfsException
   {
      cache.remove(pIdentifier);
   }
   
   public void clear() throws IfsException
   {
      cache.clear();
   }
   
   private static class CacheFactory implements FndCacheItemFactory
   {
      private FndRecordArrayCacheItemFactory arrayFactory = null;
      private int lifespan = 0;
      
      public CacheFactory(FndRecordArrayCacheItemFactory pArrayFactory, int pLifeSpan)
      {
         arrayFactory = pArrayFactory;
         lifespan = pLifeSpan;
      }
      
      public FndCacheable getCacheItem(String pIdentifier) throws IfsException
      {
         FndAbstractArray recArray = arrayFactory.getRecordArray(pIdentifier);
         
         // Empty arrays are treated like missing ones and are never stored, so each get for such
         // an identifier calls the source again.
         if ((recArray == null) || (recArray.size() == 0))
            return null;
         else
            return new FndCacheItem(recArray, pIdentifier, lifespan);
      }
   }   
}
