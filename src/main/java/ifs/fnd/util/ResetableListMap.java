package ifs.fnd.util;

import ifs.fnd.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map from a key to a list of values, whose additions can be undone.
 * {@link #mark} returns the current state, and {@link #reset} removes every value added
 * after that state was marked. Marks nest: a reset to an older state also undoes the
 * additions after newer marks. Not synchronized.
 */
public final class ResetableListMap<K,V>
{
   private final String name;

   private final Map<K, List<V>> map = new LinkedHashMap<>();

   /**
    * The keys of the added values, in the order they were added, so that additions can be
    * undone newest first.
    */
   private final List<K> additions = new ArrayList<>();

   private ResetableListMap(String name)
   {
      this.name = name;
   }

   /**
    * Creates an empty map.
    * @param name the name shown by toString and debug
    */
   public static <K,V> ResetableListMap<K,V> newMap(String name)
   {
      return new ResetableListMap<>(name);
   }

   /**
    * Adds a value at the end of the list of a key.
    * @return false, and nothing is added, if the list already holds an equal value
    */
   public boolean add(K key, V value)
   {
      List<V> list = map.get(key);
      if (list == null)
         map.put(key, list = new ArrayList<>());
      else if (list.contains(value))
         return false;

      list.add(value);
      additions.add(key);
      return true;
   }

   /**
    * Returns an iterator over the values of a key, in the order they were added.
    * The iterator does not support remove.
    */
   public Iterator<V> iterator(K key)
   {
      List<V> list = map.get(key);
      if (list == null)
         return Collections.<V>emptyList().iterator();
      return Collections.unmodifiableList(list).iterator();
   }

   /**
    * Returns the current state, to be passed to {@link #reset}.
    */
   public State<V> mark()
   {
      return new State<>(this, additions.size());
   }

   /**
    * Removes every value added after the given state was marked.
    * @throws IllegalStateException if the state was marked on another map, or if an earlier
    *         reset has already removed values that were present when it was marked
    */
   public void reset(State<V> state) throws IllegalStateException
   {
      if (state.owner != this)
         throw new IllegalStateException("The state was not marked on " + name);
      if (state.size > additions.size())
         throw new IllegalStateException("The state of " + name + " has already been reset past this mark");

      for (int i = additions.size() - 1; i >= state.size; i--)
      {
         K key = additions.remove(i);
         List<V> list = map.get(key);
         list.remove(list.size() - 1);
         if (list.isEmpty())
            map.remove(key);
      }
   }

   /**
    * Writes the contents of this map to the debug log, one line per key.
    */
   public void debug(Logger log)
   {
      if (log.debug)
      {
         log.debug("&1 (&2 values):", name, String.valueOf(additions.size()));
         for (Map.Entry<K, List<V>> e : map.entrySet())
            log.debug("   &1 = &2", String.valueOf(e.getKey()), String.valueOf(e.getValue()));
      }
   }

   @Override
   public String toString()
   {
      return name + map;
   }

   /**
    * The state of a map at the time of {@link ResetableListMap#mark}.
    */
   public static final class State<V>
   {
      private final ResetableListMap<?,V> owner;

      private final int size;

      private State(ResetableListMap<?,V> owner, int size)
      {
         this.owner = owner;
         this.size = size;
      }
   }
}
