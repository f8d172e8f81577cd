package ifs.fnd.service;

/**
 * Constants shared by the framework.
 */
public final class IfsConstants
{
   /**
    * The line separator of the platform.
    */
   public static final String LINE_SEPARATOR = System.getProperty("line.separator");

   private IfsConstants()
   {
   }
}
