package ifs.fnd.record;

import static org.junit.Assert.assertArrayEquals;

import ifs.fnd.base.FndContext;
import ifs.fnd.record.serialization.FndBufferUtil;
import ifs.fnd.remote.FndRemoteContext;

import org.junit.After;
import org.junit.Test;

public class FndBinaryTest
{
   private static final FndRecordMeta META = new FndRecordMeta("MODTEST", "SECRET");
   private static final FndAttributeMeta PIC = new FndAttributeMeta(META, "PIC", "PIC", FndAttributeMeta.ENCRYPTED_VALUE);

   @After
   public void tearDown()
   {
      FndContext.clearCurrentContext();
   }

   private static FndRecord secret()
   {
      FndRecord rec = new FndRecord(META);
      rec.add(new FndBinary(PIC));
      return rec;
   }

   @Test
   public void encryptedValueRoundTrips() throws Exception
   {
      FndContext ctx = new FndRemoteContext();
      ctx.setEncryptionEnabled(true);
      FndContext.setCurrentContext(ctx);
      FndRecord rec = secret();
      ((FndBinary)rec.getAttribute("PIC")).setValue(new byte[] {0, 1, 2, (byte)0xff});
      FndRecord parsed = secret();
      FndBufferUtil.parseRecord(FndBufferUtil.formatRecord(rec), parsed);
      assertArrayEquals(new byte[] {0, 1, 2, (byte)0xff}, ((FndBinary)parsed.getAttribute("PIC")).getValue());
   }
}
