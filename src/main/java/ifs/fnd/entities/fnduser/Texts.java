/*
 * Holds the translatable message texts for this package as package-private constants, each built
 * from a key, a default English message and the package name in PKG. Every message has a single &1
 * marker for the value given where the text is used.
 */
package ifs.fnd.entities.fnduser;

import ifs.fnd.base.FndTranslatableText;

final class Texts {
   private Texts() {
   }

   /**
    * Read from the class itself when the class loads, so it always names this class's own package.
    */
   private static final String PKG = Texts.class.getPackage().getName();

   // SYSTEM
   static final FndTranslatableText GETFNDUSER = new FndTranslatableText("GETFNDUSER"
         , "Failed locating an active FndUser with directory_id '&1'"
         , PKG);

   // USER 
   static final FndTranslatableText NOFNDUSER = new FndTranslatableText("NOFNDUSER"
         , "No active foundation user with DIRECTORY_ID '&1' exists"
         , PKG);

   static final FndTranslatableText QRYACTIVITYFILTERS = new FndTranslatableText("QRYACTIVITYFILTERS"
         , "Failed to query granted activity filters: &1"
         , PKG);

   // FILTER CACHE 
   static final FndTranslatableText FILTERTYPE = new FndTranslatableText("FILTERTYPE"
         , "Cannot parse string '&1' to FndFilterCache filter type"
         , PKG);
   
   static final FndTranslatableText QRYPRIVILEGES = new FndTranslatableText("QRYPRIVILEGES"
         , "Failed to query granted system privileges: &1"
         , PKG);
}
