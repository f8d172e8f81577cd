/*
 * Signals an incoming request refused for an oversized application-context length.
 */
package ifs.fnd.http;

import ifs.fnd.base.SystemException;

public class RefusedRequestException extends SystemException
{
   public RefusedRequestException (String msg, String ... param)
   {
      super(msg, param);
   }
}
