/*
 * Reads the application-context block that comes before a message body. It handles both a servlet
 * request on the receiving side and a URLConnection on the client side. The
 * ApplicationContextLength header gives the byte count, and exactly that many bytes are read from
 * the front of the stream, leaving it positioned at the body.
 */
package ifs.fnd.http;

import ifs.fnd.base.SystemException;
import ifs.fnd.log.Logger;
import ifs.fnd.service.IfsProperties;
import ifs.fnd.util.Str;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import javax.servlet.http.HttpServletRequest;

public class HttpUtilities implements HttpConstants
{
   /**
    * Defaults to 10 * 1024 = 10240 bytes and can be changed through fnd.maxRequestHeaderLength. It
    * is checked only for incoming servlet requests.
    */
   private static final int MAX_REQUEST_HEADER_LENGTH = IfsProperties.getSnapshot().getProperty("fnd.maxRequestHeaderLength", 10 * 1024);

   private HttpUtilities() { }

   public static byte[] readApplicationContext(Object httpHeaders, InputStream is, Logger log) throws SystemException, IOException
   {
      byte[] appctx = null;
      int appctxlen = 0;
      String header = null;
      boolean request = false;

      if (httpHeaders instanceof HttpServletRequest)
      {
         header = ((HttpServletRequest)httpHeaders).getHeader(HEADER_APP_CONTEXT_LEN);
         request = true;
      }
      else if (httpHeaders instanceof URLConnection)
      {
         header = ((URLConnection)httpHeaders).getHeaderField(HEADER_APP_CONTEXT_LEN);
      }
      else
      {
         throw new SystemException("FNDCNAPPCTXLENDEF: Not supported HTTP header container class '&1'",
                                          httpHeaders.getClass().getName());
      }

      // A missing header returns null and leaves the stream untouched. A header of "0" or a
      // negative value also returns null, while "12" reads 12 bytes.
      if (header != null)
      {
         try
         {
            appctxlen = Integer.parseInt(header);

            if (log != null && log.debug) log.debug("Application Context found with length: &1", header);
         }
         catch (NumberFormatException ex)
         {
            throw new SystemException(ex, "FNDCNAPPCTXLENDEF: Invalid value of HTTP header attribute 'ApplicationContextLength': &1", header);
         }

         if (appctxlen > 0)
         {
            if (log != null && log.debug) log.debug("Reading Application Context");

            // A request declaring 20000 bytes under the default limit is refused before any buffer
            // is allocated.
            if (request && appctxlen > MAX_REQUEST_HEADER_LENGTH)
               throw new RefusedRequestException("Unreasonable request header length (&1)", String.valueOf(appctxlen));

            appctx = new byte[appctxlen];

            DataInputStream dis = new DataInputStream(is);
            // Blocks until all bytes arrive, and throws EOFException if the stream ends early.
            dis.readFully(appctx);

            if (log != null && log.debug) log.debug("Read Application Context with length &1:\n&2\n.", appctxlen, Str.bytesUtf8ToString(appctx));
         }
      }

      return appctx;
   }
}
