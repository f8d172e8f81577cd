package ifs.fnd.capability;

/**
 * Negotiates the capabilities of one enum type. This side supports every constant of the type;
 * the capabilities in use are those that the other party supports too.
 * @param <T> the capability enum type
 */
public class CapabilityManager<T extends Enum<T> & Capability<T>>
{
   private final CapabilitySet<T> supported;

   /**
    * Creates a manager supporting all constants of the given type.
    * @param type the capability enum class
    */
   public CapabilityManager(Class<T> type)
   {
      supported = CapabilitySet.noneOf(type);
      for (T c : type.getEnumConstants())
         supported.add(c);
   }

   /**
    * Returns the capabilities supported by both the other party and this side.
    * @param capabilities the capabilities of the other party
    * @param type the capability enum class
    * @return a new set with the common capabilities
    */
   public CapabilitySet<T> getCommonCapabilities(CapabilitySet<T> capabilities, Class<T> type)
   {
      CapabilitySet<T> common = CapabilitySet.noneOf(type);
      for (T c : capabilities)
      {
         if (supported.contains(c))
            common.add(c);
      }
      return common;
   }
}
