package ifs.fnd.base;

import ifs.fnd.service.FndException;

/**
 * 
 * An FndException whose message is the translation of an FndTranslatableText,
 * formatted with the given parameters.
 * 
 */
public class FndTranslatableException extends FndException
{
   public FndTranslatableException(FndTranslatableText msg, String... param)
   {
      // msg must not be null; its translation happens once, here.
      super(msg.translate(param));
   }
}
