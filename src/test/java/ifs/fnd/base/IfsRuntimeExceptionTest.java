package ifs.fnd.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IfsRuntimeExceptionTest
{
   @Test
   public void firstFiveOfMoreParametersAreKept()
   {
      IfsRuntimeException e = new IfsRuntimeException("&1 &2 &3 &4 &5 &6", "a", "b", "c", "d", "e", "f");
      assertEquals("a b c d e &6", e.getMessage());
   }
}
