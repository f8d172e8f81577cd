package ifs.fnd.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

   private static FndContext header()
   {
      FndContext ctx = new FndRemoteContext();
      FndContext.setCurrentContext(ctx);
      ctx.setIfsLanguage("sv");
      ctx.setRunAs("ALICE");
      ctx.afterCall(FndContext.DONE);
      ctx.setDebugDbAccess(true);
      ctx.setDebugCallSequence(true);
      return ctx;
   }

   private static void assertSameHeader(FndContext ctx)
   {
      assertEquals("sv", ctx.getLanguage());
      assertEquals("ALICE", ctx.getRunAs());
      assertEquals(FndContext.DONE, ctx.getStatus());
      assertTrue(ctx.isdebugOn());
      assertEquals("TRUE", ctx.getPlsqlDebugFlag("DB_ACCESS"));
      assertEquals("TRUE", ctx.getPlsqlDebugFlag("CALL_SEQUENCE"));
      assertNull(ctx.getPlsqlDebugFlag("APPLICATION_CODE"));
   }

   @Test
   public void headerRoundTripsThroughTheBufferFormat() throws Exception
   {
      byte[] data = FndBufferUtil.formatRecord(header());
      FndContext parsed = new FndRemoteContext();
      FndBufferUtil.parseRecord(data, parsed);
      assertSameHeader(parsed);
   }

   @Test
   public void javaSerializationRoundTrips() throws Exception
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes))
      {
         out.writeObject(header());
      }
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
      {
         assertSameHeader((FndContext)in.readObject());
      }
   }
}
