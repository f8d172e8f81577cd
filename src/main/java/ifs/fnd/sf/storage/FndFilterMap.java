/*
 * Collects filters under view, attribute and reference keys, so that queries can iterate the
 * filters that apply to a given piece of metadata. Keys come from FndFilterCache.Entry.createKey,
 * so a filter added through a cache Entry and one added by the same metadata share a key.
 * Additions can be rolled back by taking a snapshot with mark and passing it later to reset.
 */
package ifs.fnd.sf.storage;

import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndCompoundAttributeMeta;
import ifs.fnd.record.FndCompoundReferenceMeta;
import ifs.fnd.record.FndFilter;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.util.ResetableListMap;

import java.util.Iterator;

public class FndFilterMap
{
   private final ResetableListMap<String,FndFilter> map;
   
   public FndFilterMap()
   {
      // The map is backed by a named ResetableListMap, which holds a list of filters for each key.
      this.map = ResetableListMap.newMap("FndFilterMap");
   }
   
   public void addFilter(FndRecordMeta metaView, FndFilter filter)
   {
      addFilterImpl(FndFilterCache.Entry.createKey(metaView), filter);
   }
   
   public void addFilter(FndCompoundAttributeMeta metaAttr, FndFilter filter)
   {
      addFilterImpl(FndFilterCache.Entry.createKey(metaAttr), filter);
   }
   
   public void addFilter(FndCompoundReferenceMeta metaRef, FndFilter filter)
   {
      addFilterImpl(FndFilterCache.Entry.createKey(metaRef), filter);
   }
   
   public void addFilter(FndFilterCache.Entry entry)
   {
      // Uses the key the entry was initialised with, which is a VIEW key for permission set
      // filters.
      addFilterImpl(entry.getKey(), entry.getFndFilter());
   }
   
   private void addFilterImpl(String key, FndFilter filter)
   {
      // When the map's add reports false, the filter counts as skipped, and only the debug log
      // records that.
      boolean skipped = !map.add(key, filter);
      Logger log = LogMgr.getDatabaseLogger();
      // The key, filter details and the whole map are written only when database debug logging is
      // on.
      if (log.debug)
      {
         log.debug("ifs.fnd.sf.storage.FndFilterMap.addFilter(): skipped=&1", new Object[]{String.valueOf(skipped)});
         log.debug("   view/attr = &1", new Object[]{key});
         log.debug("   filter    = &1.&2", new Object[]{filter.getPackage(), filter.getName()});
         log.debug("   from      = &1", new Object[]{filter.getFrom()});
         log.debug("   where     = &1", new Object[]{filter.getWhere()});
         map.debug(log);
      }
   }
   
   public Iterator<FndFilter> getFilters(FndRecordMeta metaView)
   {
      return map.iterator(FndFilterCache.Entry.createKey(metaView));
   }
   
   public Iterator<FndFilter> getFilters(FndCompoundAttributeMeta metaAttr)
   {
      return map.iterator(FndFilterCache.Entry.createKey(metaAttr));
   }
   
   public Iterator<FndFilter> getFilters(FndCompoundReferenceMeta metaRef)
   {
      return map.iterator(FndFilterCache.Entry.createKey(metaRef));
   }
   
   /**
    * Wraps the map's own snapshot so callers can hold one without reaching ResetableListMap.
    */
   public static class State // snapshot returned by mark() and used by reset()
   {
      private final ResetableListMap.State<FndFilter> state;
      
      State(ResetableListMap.State<FndFilter> state) {
         this.state = state;
      }
   }
   
   public State mark()
   {
      return new State(map.mark());
   }
   
   /**
    * Returns the map to the snapshot taken by mark. The declared IllegalStateException comes from
    * the underlying map's reset.
    */
   public void reset(State state) throws IllegalStateException
   {
      map.reset(state.state);
   }
   
   @Override
   public String toString()
   {
      return map.toString();
   }
}
