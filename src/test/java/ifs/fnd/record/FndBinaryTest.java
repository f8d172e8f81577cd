/*
 * Checks that a binary attribute marked as encrypted in its metadata survives formatting and
 * parsing unchanged when encryption is enabled in the context.
 */
package ifs.fnd.record;

import static org.junit.Assert.assertArrayEquals;

import ifs.fnd.base.FndContext;
import ifs.fnd.record.serialization.FndBufferUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class FndBinaryTest
{
   private static final FndRecordMeta META = new FndRecordMeta("MODTEST", "SECRET");
   /**
    * The ENCRYPTED_VALUE flag is what marks PIC as an encrypted attribute.
    */
   private static final FndAttributeMeta PIC = new FndAttributeMeta(META, "PIC", "PIC", FndAttributeMeta.ENCRYPTED_VALUE);

   @Rule
   public final TestRule context = TestViews.remoteContext();

   /**
    * Builds a record holding only the binary attribute; it serves both as the source and as the
    * parse target, so both sides share the same metadata.
    */
   private static FndRecord secret()
   {
      FndRecord rec = new FndRecord(META);
      rec.add(new FndBinary(PIC));
      return rec;
   }

   @Test
   public void encryptedValueRoundTrips() throws Exception
   {
      FndContext.getCurrentContext().setEncryptionEnabled(true);
      FndRecord rec = secret();
      ((FndBinary)rec.getAttribute("PIC")).setValue(new byte[] {0, 1, 2, (byte)0xff});
      FndRecord parsed = secret();
      FndBufferUtil.parseRecord(FndBufferUtil.formatRecord(rec), parsed);
      assertArrayEquals(new byte[] {0, 1, 2, (byte)0xff}, ((FndBinary)parsed.getAttribute("PIC")).getValue());
   }
}
