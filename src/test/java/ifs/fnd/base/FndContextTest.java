/*
 * Checks that the header of an FndContext (language, run-as user, status and debug flags) survives
 * the framework's buffer format and Java serialization. header builds the context and, in the
 * length-prefixed case, makes a second context with a capability set current in its place, because
 * the current context decides how text values are written. assertSameHeader checks every field on
 * the copy. Each test runs both the plain and the length-prefixed case, and tearDown clears the
 * current context between tests.
 */
package ifs.fnd.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ifs.fnd.base.capability.ApplicationCapability;
import ifs.fnd.capability.CapabilitySet;
import ifs.fnd.record.serialization.FndBufferUtil;
import ifs.fnd.remote.FndRemoteContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.After;
import org.junit.Test;

public class FndContextTest
{
   @After
   public void tearDown()
   {
      FndContext.clearCurrentContext();
   }

   /**
    * A header, made current; with lengthPrefixed, a server context with the LPTEXT capability is
    * made current instead, so that the header's text values are written length-prefixed.
    */
   private static FndContext header(boolean lengthPrefixed)
   {
      FndContext ctx = new FndRemoteContext();
      FndContext.setCurrentContext(ctx);
      ctx.setIfsLanguage("sv");
      ctx.setRunAs("ALICE");
      // afterCall sets the status to DONE, which assertSameHeader then expects.
      ctx.afterCall(FndContext.DONE);
      ctx.setDebugDbAccess(true);
      ctx.setDebugCallSequence(true);
      if (lengthPrefixed)
      {
         // The writer is created by the framework and is only used as the current context while
         // formatting; it is never formatted itself.
         FndContext writer = FndFramework.getFramework().newContext();
         writer.setSupportedCapabilities(CapabilitySet.fromByteArray(new byte[] {0x40}, ApplicationCapability.class));
         FndContext.setCurrentContext(writer);
      }
      return ctx;
   }

   private static void assertSameHeader(FndContext ctx)
   {
      assertEquals("sv", ctx.getLanguage());
      assertEquals("ALICE", ctx.getRunAs());
      assertEquals(FndContext.DONE, ctx.getStatus());
      assertTrue(ctx.isdebugOn());
      // Debug flags that were set are reported to the database side as the text TRUE.
      assertEquals("TRUE", ctx.getPlsqlDebugFlag("DB_ACCESS"));
      assertEquals("TRUE", ctx.getPlsqlDebugFlag("CALL_SEQUENCE"));
      // APPLICATION_CODE was never turned on, so it has no flag at all rather than a false one.
      assertNull(ctx.getPlsqlDebugFlag("APPLICATION_CODE"));
   }

   @Test
   public void headerRoundTripsThroughTheBufferFormat() throws Exception
   {
      // Each pass builds a new header and replaces the current context, so the second pass does
      // not format with the first pass's writer settings.
      for (boolean lengthPrefixed : new boolean[] {false, true})
      {
         FndContext header = header(lengthPrefixed);
         FndContext parsed = new FndRemoteContext();
         // The header is formatted into the buffer format and parsed into a blank context.
         FndBufferUtil.parseRecord(FndBufferUtil.formatRecord(header), parsed);
         assertSameHeader(parsed);
      }
   }

   @Test
   public void javaSerializationRoundTrips() throws Exception
   {
      for (boolean lengthPrefixed : new boolean[] {false, true})
      {
         FndContext header = header(lengthPrefixed);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         try (ObjectOutputStream out = new ObjectOutputStream(bytes))
         {
            out.writeObject(header);
         }
         try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
         {
            // The deserialized copy must carry the same header before it is formatted again.
            FndContext copy = (FndContext)in.readObject();
            assertSameHeader(copy);
            // The copy, with debug on, is formatted again.
            FndContext parsed = new FndRemoteContext();
            FndBufferUtil.parseRecord(FndBufferUtil.formatRecord(copy), parsed);
            assertSameHeader(parsed);
         }
      }
   }
}
