package ifs.fnd.record.serialization;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FndXmlStringTest
{
   @Test
   public void decodeKeepsAMarkerWithoutCharacterCode()
   {
      assertEquals("a\u0001b", FndXmlString.decode("a!!chr1;b"));
      assertEquals("!!chr", FndXmlString.decode("!!chr"));
      assertEquals("a!!chr", FndXmlString.decode("a!!chr"));
   }
}
