/*
 * Fixed release and build strings; as compile-time constants they are inlined into code that reads
 * them.
 */
package ifs.fnd.sf;

public final class FndBuild
{
   private FndBuild() {}

   public static final String releaseVersion = "6.0.0";
   public static final String buildDescription = "Fndbas 6.0.0";
   public static final String releaseDescription = "Sample Base Functionality 6.0.0";
}
