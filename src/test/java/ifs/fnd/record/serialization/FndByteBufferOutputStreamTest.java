package ifs.fnd.record.serialization;

import org.junit.Test;

public class FndByteBufferOutputStreamTest {

   @Test
   public void mainWritesBufferRepeatedly() throws Exception {
      FndByteBufferOutputStream.main(new String[] {"16", "100", "10"});
   }

   @Test(expected = NumberFormatException.class)
   public void mainFailsOnNonNumericArgument() throws Exception {
      FndByteBufferOutputStream.main(new String[] {"16", "many", "10"});
   }
}
