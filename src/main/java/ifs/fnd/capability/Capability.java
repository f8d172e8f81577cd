package ifs.fnd.capability;

/**
 * A capability that two parties of a connection may share. Implemented by enums whose
 * constants each own one bit index; the bits travel as a byte array.
 * @param <T> the enum type implementing this interface
 */
public interface Capability<T>
{
   /**
    * Returns the constant with the given bit index.
    * @param bitIndex the bit index
    * @return the constant, or null if no constant uses the bit index
    */
   T lookup(int bitIndex);

   /**
    * Returns this capability as its enum constant.
    */
   T getEnum();

   /**
    * Returns the bit index of this capability.
    */
   int getBitIndex();
}
