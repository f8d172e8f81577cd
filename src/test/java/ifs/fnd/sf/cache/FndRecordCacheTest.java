/*
 * Checks FndRecordCache with a one-second lifespan: a repeated get returns the same record, an
 * expired one is rebuilt through the factory, clear empties the cache, and with the fourth
 * argument true an entry goes away once its key string is no longer reachable.
 */
package ifs.fnd.sf.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndRecord;

import org.junit.Test;

public class FndRecordCacheTest {

   /**
    * Counts factory calls; JUnit builds a new instance for each test, so each count starts at
    * zero.
    */
   private int calls;

   private final FndRecordCacheItemFactory factory = id -> {
      calls++;
      return new FndRecord(id);
   };

   private void checkExpiryAndClear(FndRecordCache cache) throws Exception {
      FndAbstractRecord first = cache.get("USER");
      assertSame(first, cache.get("USER"));
      assertEquals(1, calls);

      // Sleeps just past the one-second lifespan so the next get must rebuild.
      Thread.sleep(1100); // lifespan is one second
      FndAbstractRecord second = cache.get("USER");
      assertNotSame(first, second);
      assertEquals(2, calls);

      cache.clear();
      // find does not call the factory, so it returns null after clear.
      assertNull(cache.find("USER"));
      assertNotSame(second, cache.get("USER"));
      assertEquals(3, calls);
   }

   @Test
   public void recordCacheRefreshesExpiredItems() throws Exception {
      checkExpiryAndClear(new FndRecordCache(1, factory, 16));
   }

   @Test
   public void dynamicRecordCacheRefreshesExpiredItems() throws Exception {
      checkExpiryAndClear(new FndRecordCache(1, factory, 16, true));
   }

   @Test
   public void dynamicRecordCacheDropsAnEntryOnceItsIdentifierIsUnreachable() throws Exception {
      FndRecordCache cache = new FndRecordCache(60, id -> new FndRecord("USER"), 16, true);
      // A new String instance as key, with no reference kept, so the garbage collector can reclaim
      // it.
      cache.get(new String("USER"));
      // Up to 50 rounds of 20 ms give the collector time to run, stopping early once the entry is
      // gone.
      for (int i = 0; i < 50 && cache.find("USER") != null; i++) {
         System.gc();
         Thread.sleep(20);
      }
      assertNull(cache.find("USER"));
   }
}
