package ifs.fnd.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ifs.fnd.base.ParseException;
import ifs.fnd.record.serialization.FndSimpleArrayParser;

import org.junit.Test;

public class FndSimpleArrayElementErrorTest
{
   @Test
   public void illegalElementValueNamesRecordAndAttribute() throws Exception
   {
      FndRecord rec = new FndRecord("HOLDER");
      FndSimpleArray arr = new FndSimpleArray("SD", FndSimpleArray.LONG);
      rec.add(arr);
      try
      {
         FndSimpleArrayParser.DestArray dest = arr.createDestArray("LONG");
         dest.setSize(1);
         dest.parseValue(0, "x");
         fail("no ParseException");
      }
      catch (ParseException e)
      {
         assertEquals("Illegal value [x] for LONG element in attribute HOLDER.SD", e.getMessage());
      }
   }
}
