package ifs.fnd.remote;

import java.io.Serializable;

/**
 * Container class for a skeleton parameter.
 */
public class FndSkeletonParameter implements Serializable
{
  /**
   * The value of the parameter.
   */
  public byte[] value;

  /**
   * Constructs a parameter without a value.
   */
  public FndSkeletonParameter()
  {
  }

  /**
   * Constructs a parameter with a value.
   */
  public FndSkeletonParameter(byte[] val)
  {
     // Stores the array reference as given, so later changes to the array show through.
     this.value = val;
  }

}
