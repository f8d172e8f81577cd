package ifs.fnd.entities.languagecode;

/**
 * This class contains method for creating the Handler class for
 * 
 * LanguageCode
 */

public final class LanguageCodeHandlerFactory {
   private LanguageCodeHandlerFactory() {
   }

   public static LanguageCodeHandler getHandler() {
      // Returns a new handler on every call; nothing is cached.
      return (new LanguageCodeHandler());
   }
}
