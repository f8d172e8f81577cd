/*
 * Specialises the generic capability manager for ApplicationCapability by fixing the enum type.
 * Callers can then intersect with client capabilities, or decode received bytes, without passing
 * the class.
 */
package ifs.fnd.base.capability;

import ifs.fnd.capability.CapabilityManager;
import ifs.fnd.capability.CapabilitySet;
import ifs.fnd.util.BitSetUtil;

public class ApplicationCapabilityManager extends CapabilityManager<ApplicationCapability> {

   public ApplicationCapabilityManager() {
      super(ApplicationCapability.class);
   }

   public CapabilitySet<ApplicationCapability> getCommonCapabilities(CapabilitySet<ApplicationCapability> clientCapabilities) {
      return super.getCommonCapabilities(clientCapabilities, ApplicationCapability.class);
   }

   public CapabilitySet<ApplicationCapability> fromByteArray(byte array[]) {
      // Converts the bytes to a BitSet first, then builds the capability set from that BitSet for
      // the ApplicationCapability type.
      return CapabilitySet.fromBitSet(BitSetUtil.toBitSet(array), ApplicationCapability.class);
   }
}
