/*
 * Caches single records by string identifier, keeping each one for a fixed lifespan. A nested
 * CacheFactory wraps records from an FndRecordCacheItemFactory in FndCacheItem objects. An
 * FndCacheManager, weak-keyed when dynamic storage is requested, stores them and reloads missing
 * or expired ones. get loads on demand and can return a clone, while find only looks in the map.
 */
package ifs.fnd.sf.cache;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndAbstractRecord;

public final class FndRecordCache
{
   private FndCacheManager cache = null;
   private FndCacheItemFactory factory = null;
   
   public FndRecordCache(int pLifeSpan, FndRecordCacheItemFactory pItemFactory, int pInitialCapacity)
   {
      factory = new CacheFactory(pItemFactory, pLifeSpan);
      cache = new FndCacheManager(factory, pInitialCapacity);
   }
   
   /**
    * With pDynamic true, the map has weak keys, so an entry may vanish once its identifier string
    * is no longer referenced elsewhere.
    */
   public FndRecordCache(int pLifeSpan, FndRecordCacheItemFactory pItemFactory, int pInitialCapacity, boolean pDynamic)
   {
      factory = new CacheFactory(pItemFactory, pLifeSpan);
      if (pDynamic)
         cache = new FndDynamicCacheManager(factory, pInitialCapacity);
      else
         cache = new FndCacheManager(factory, pInitialCapacity);
   }
   
   public FndAbstractRecord get(String pIdentifier) throws IfsException
   {
      // A miss or an expired item causes a load through CacheFactory, and null is returned when
      // the source yields no record.
      FndCacheable cacheItem = cache.get(pIdentifier);
      
      if (cacheItem == null)
         return null;
      else
         return (FndAbstractRecord) cacheItem.getObject();
   }
   
   /**
    * Without pClone the shared cached instance is returned, so any change to it is seen by later
    * callers.
    */
   public FndAbstractRecord get(String pIdentifier, boolean pClone) throws IfsException
   {
      FndAbstractRecord source = get(pIdentifier);

      // A null record skips cloning and is returned as null.
      if (pClone && (source != null))
   	  try{
            source = (FndAbstractRecord) source.clone();
         }
         catch (CloneNotSupportedException ex)
         {
            // This should really not happen since all objects in this cache should support cloning.
            throw new SystemException(ex,"RECCACHE:Unable to clone record in cache.");
   	  }
            
      return source;
   }
   
   public FndAbstractRecord find(String pIdentifier)
   {
      // Unlike get, this neither loads a missing record nor checks expiry, so it can return an
      // expired record, and an identifier never loaded gives null.
      FndCacheable cacheItem = cache.find(pIdentifier);
      
      if (cacheItem == null)
         return null;
      else
         return (FndAbstractRecord) cacheItem.getObject();
   }
   
   public void remove(String pIdentifier) throws IfsException
   {
      cache.remove(pIdentifier);
   }
   
   public void clear()
   {
      cache.clear();
   }
   
   private static class CacheFactory implements FndCacheItemFactory
   {
      private FndRecordCacheItemFactory recordFactory = null;
      private int lifespan = 0;
      
      public CacheFactory(FndRecordCacheItemFactory pRecordFactory, int pLifeSpan)
      {
         recordFactory = pRecordFactory;
         lifespan = pLifeSpan;
      }
      
      public FndCacheable getCacheItem(String pIdentifier) throws IfsException
      {
         FndAbstractRecord record = recordFactory.getRecord(pIdentifier);
         
         // Unlike the record-array cache, any non-null record is stored, with no check for
         // emptiness.
         if (record == null)
            return null;
         else
            return new FndCacheItem(record, pIdentifier, lifespan);
      }
   }   
}
