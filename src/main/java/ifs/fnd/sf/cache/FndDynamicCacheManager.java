package ifs.fnd.sf.cache;

import java.util.Collections;
import java.util.WeakHashMap;

/**
 * Implementation of a generic cache.
 * This class uses weak keys so that entries can be removed by the garbage collector
 * once their identifiers are no longer referenced elsewhere.
 * @see ifs.fnd.sf.cache.FndCacheManager
 */

public final class FndDynamicCacheManager extends FndCacheManager
{

  public FndDynamicCacheManager( FndCacheItemFactory pItemFactory)
    {
      super( pItemFactory );
      // Replaces the map made by super. WeakHashMap is not thread-safe, hence the wrapper. Entries
      // drop once the identifier string is unreachable elsewhere.
      cache = Collections.synchronizedMap( new WeakHashMap<String,FndCacheable>() );
    }
    
    public FndDynamicCacheManager( FndCacheItemFactory pItemFactory, int pInitialCapacity )
    {
      super( pItemFactory );
      cache = Collections.synchronizedMap( new WeakHashMap<String,FndCacheable>( pInitialCapacity, 0.75f) );
    }
  }
