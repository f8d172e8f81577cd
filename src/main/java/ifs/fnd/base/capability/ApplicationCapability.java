/*
 * Lists the application capabilities, each bound to a bit index. A bit index is resolved back to
 * its constant through a static map built once during class initialisation.
 */
package ifs.fnd.base.capability;

import ifs.fnd.capability.Capability;

import java.util.HashMap;
import java.util.Map;

/**
 * Application capabilities exchanged between the parties of a connection.
 * Each capability is mapped to a bit index.
 */
public enum ApplicationCapability implements Capability<ApplicationCapability> {

   NEGOTIATE(7),

   LPTEXT(6);

   @Override
   public ApplicationCapability lookup(int bitIndex) {
      // Reads the shared static map, so every constant gives the same answer. An index with no
      // constant, such as 0, yields null.
      return lookup.get(bitIndex);
   }

   @Override
   public ApplicationCapability getEnum() {
      return this;
   }

   public Class<ApplicationCapability> getType() {
      return ApplicationCapability.class;
   }

   ApplicationCapability(int bit) {
      this.bit = bit;
   }

   public int getBitIndex() {
      return bit;
   }

   private int bit;

   /**
    * Filled by the static block below, which runs only after NEGOTIATE and LPTEXT have been
    * constructed.
    */
   private static final Map<Integer,ApplicationCapability> lookup = new HashMap<>();
   static {
      for (ApplicationCapability tc : values())
         lookup.put(tc.getBitIndex(), tc);
   }
}
