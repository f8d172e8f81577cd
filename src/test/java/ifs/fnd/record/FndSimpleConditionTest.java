/*
 * Parses a hand-written token buffer into an empty FndSimpleCondition. Attribute X must come back
 * set and null, and attribute Y must stay unset, so an untyped null is neither dropped nor given a
 * value.
 */
package ifs.fnd.record;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ifs.fnd.record.serialization.FndTokenReader;

import org.junit.Test;

public class FndSimpleConditionTest
{
   @Test
   public void untypedNullValueStaysNull() throws Exception
   {
      FndSimpleCondition cond = new FndSimpleCondition();
      cond.parseBuffer(new FndTokenReader("\u0018X\u0016Q\u0014\u0018Y\u0016Q\u0013\u001a"));
      assertTrue(cond.getAttribute("X").isSet() && cond.getAttribute("X").isNull());
      assertFalse(cond.getAttribute("Y").isSet());
   }
}
