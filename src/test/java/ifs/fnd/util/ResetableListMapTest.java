package ifs.fnd.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ResetableListMapTest {

   private static List<String> values(ResetableListMap<String,String> map, String key) {
      List<String> list = new ArrayList<>();
      map.iterator(key).forEachRemaining(list::add);
      return list;
   }

   @Test
   public void resetRemovesValuesAddedAfterMark() {
      ResetableListMap<String,String> map = ResetableListMap.newMap("test");
      map.add("A", "a1");
      ResetableListMap.State<String> outer = map.mark();
      map.add("A", "a2");
      map.mark();
      map.add("B", "b1");
      assertFalse(map.add("A", "a1"));
      map.reset(outer);
      assertEquals("[a1]", values(map, "A").toString());
      assertEquals(0, values(map, "B").size());
   }

   @Test(expected = IllegalStateException.class)
   public void resetToMarkRemovedByEarlierResetFails() {
      ResetableListMap<String,String> map = ResetableListMap.newMap("test");
      ResetableListMap.State<String> outer = map.mark();
      map.add("A", "a1");
      ResetableListMap.State<String> inner = map.mark();
      map.reset(outer);
      map.reset(inner);
   }
}
