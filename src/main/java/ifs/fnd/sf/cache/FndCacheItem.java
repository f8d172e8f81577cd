package ifs.fnd.sf.cache;

import java.lang.ref.WeakReference;

/**
 * A cached object with its identifier. The identifier is held weakly, so that the item does not
 * keep its own key alive in FndDynamicCacheManager's weak-keyed map. The item expires when its
 * lifespan, counted in seconds from its creation, has passed (on the monotonic clock, so
 * a step of the wall clock neither ends nor stretches it).
 */
public class FndCacheItem implements FndCacheable
{
   private final Object object;
   private final WeakReference<String> identifier;
   private final long expires;

   /**
    * Creates an item that expires pLifeSpan seconds from now.
    * @param pObject the object to cache
    * @param pIdentifier the identifier of the object in the cache
    * @param pLifeSpan the lifespan in seconds
    */
   public FndCacheItem(Object pObject, String pIdentifier, int pLifeSpan)
   {
      object = pObject;
      identifier = new WeakReference<String>(pIdentifier);
      expires = System.nanoTime() + pLifeSpan * 1000000000L;
   }

   /**
    * Checks if the lifespan of this item has passed.
    * @return true when the item has expired
    */
   public boolean isExpired()
   {
      return System.nanoTime() - expires >= 0;
   }

   /**
    * @return the identifier of this item
    */
   public String getIdentifier()
   {
      return identifier.get();
   }

   /**
    * @return the cached object
    */
   public Object getObject()
   {
      return object;
   }
}
