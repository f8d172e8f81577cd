package ifs.fnd.base;

import static org.junit.Assert.assertEquals;

import ifs.fnd.base.capability.ApplicationCapability;
import ifs.fnd.capability.CapabilitySet;
import ifs.fnd.record.serialization.FndBufferUtil;
import ifs.fnd.remote.FndRemoteContext;
import ifs.fnd.sf.FndServerContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A context written while the current context has the LPTEXT capability.
 */
public class FndContextLengthPrefixTest
{
   @Before
   public void setUp()
   {
      FndServerContext ctx = new FndServerContext()
      {
         @Override
         public String getCurrentImplementation()
         {
            return null;
         }
      };
      CapabilitySet<ApplicationCapability> caps = CapabilitySet.noneOf(ApplicationCapability.class);
      caps.add(ApplicationCapability.LPTEXT);
      ctx.setSupportedCapabilities(caps);
      FndContext.setCurrentContext(ctx);
   }

   @After
   public void tearDown()
   {
      FndContext.clearCurrentContext();
   }

   private static FndContext header()
   {
      FndContext ctx = new FndRemoteContext();
      ctx.setIfsLanguage("sv");
      ctx.afterCall(FndContext.DONE);
      return ctx;
   }

   @Test
   public void topLevelTextIsReadWithoutItsPrefix() throws Exception
   {
      FndContext parsed = new FndRemoteContext();
      FndBufferUtil.parseRecord(FndBufferUtil.formatRecord(header()), parsed);
      assertEquals(FndContext.DONE, parsed.getStatus());
      assertEquals("sv", parsed.getLanguage());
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
         FndContext ctx = (FndContext)in.readObject();
         assertEquals(FndContext.DONE, ctx.getStatus());
         assertEquals("sv", ctx.getLanguage());
      }
   }
}
