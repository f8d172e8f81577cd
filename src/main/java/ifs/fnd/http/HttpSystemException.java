/*
 * Carries the HTTP status code of a failed request along with the message; the second constructor
 * also keeps the response body text that HttpClient's stream post reads from the error stream.
 */
package ifs.fnd.http;

import ifs.fnd.base.SystemException;

public class HttpSystemException extends SystemException
{
   private int responseCode;
   private String responseMessage;

   public HttpSystemException (int respCode, String msg, String ... params)
   {
      super(msg, params);
      responseCode = respCode;
   }

   public HttpSystemException (String respMsg, int respCode, String msg, String ... params)
   {
      super(msg, params);
      responseCode = respCode;
      responseMessage = respMsg;
   }

   public int getResponseCode ()
   {
      return responseCode;
   }

   public String getResponseMessage ()
   {
      return responseMessage;
   }
}
