/*
 * Checks that capability sets are read from a byte array of flag bits, and that the manager and
 * the static CapabilitySet reader agree. Also checks that a context's supported-capabilities view
 * follows later replacements of the set.
 */
package ifs.fnd.base.capability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ifs.fnd.base.FndContext;
import ifs.fnd.capability.CapabilitySet;

import java.util.EnumSet;
import java.util.Set;

import org.junit.Test;

public class ApplicationCapabilityManagerTest {

   @Test
   public void byteArrayRoundTrip() {
      CapabilitySet<ApplicationCapability> set = CapabilitySet.noneOf(ApplicationCapability.class);
      set.add(ApplicationCapability.LPTEXT);
      set.add(ApplicationCapability.NEGOTIATE);
      // The assertions below require this single byte to read as exactly LPTEXT and NEGOTIATE.
      byte[] bytes = {(byte) 0xC0};

      ApplicationCapabilityManager mgr = new ApplicationCapabilityManager();
      CapabilitySet<ApplicationCapability> read = mgr.fromByteArray(bytes);
      assertEquals(set, read);
      assertEquals(set, CapabilitySet.fromByteArray(bytes, ApplicationCapability.class));
      // getCommonCapabilities returns the whole set here, so both capabilities count as common.
      assertEquals(set, mgr.getCommonCapabilities(read));
      // Bits that no capability uses are dropped.
      assertEquals(EnumSet.of(ApplicationCapability.LPTEXT), mgr.fromByteArray(new byte[] {0x41, 0x01}));
   }

   @Test
   public void serverContextKeepsSupportedCapabilities() {
      FndContext ctx = FndContext.getCurrentContext();
      // The set is fetched once, before the setter calls; the assertions show it is a live view
      // that reflects each later setSupportedCapabilities, not a snapshot.
      Set<ApplicationCapability> view = ctx.getSupportedCapabilities();
      ctx.setSupportedCapabilities(CapabilitySet.fromByteArray(new byte[] {0x40}, ApplicationCapability.class));
      assertEquals(EnumSet.of(ApplicationCapability.LPTEXT), view);
      ctx.setSupportedCapabilities(CapabilitySet.noneOf(ApplicationCapability.class));
      assertTrue(view.isEmpty());
   }
}
