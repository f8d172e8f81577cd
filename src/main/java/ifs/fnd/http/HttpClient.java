/*
 * Sends HTTP or HTTPS requests to one URL that is fixed when the client is built. Callers queue
 * request headers with setRequestProperty, then call a working doPost or doGet variant. Each of
 * these opens a new connection through createConnection, which chooses the HTTPS helper or a plain
 * connection and sets Host. The XML doPost sends an optional application-context byte block ahead
 * of the XML body, and it replaces the stored block with the one the response carries. The header
 * map is shared across calls: XML post and byte GET clear it afterwards, while the stream post
 * replaces it with the response headers.
 */
package ifs.fnd.http;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.buffer.AutoString;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.serialization.FndXmlReader;
import ifs.fnd.record.serialization.FndXmlStreamUtil;
import ifs.fnd.record.serialization.FndXmlWriter;
import ifs.fnd.service.Util;
import ifs.fnd.util.IoUtil;
import ifs.fnd.util.Str;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class HttpClient implements HttpConstants
{
   /**
    * Used for most debug output and for error logging; the single-argument constructor fills it
    * with the framework logger.
    */
   private Logger log;
   /**
    * Class-level logger, used for the header-by-header debug output in createConnection and the
    * stream doPost.
    */
   private Logger clsLog = LogMgr.getClassLogger(HttpClient.class);
   private URL url = null;
   /**
    * Holds the connection of the most recent call; each createConnection replaces it and
    * disconnect sets it to null.
    */
   private HttpURLConnection http = null;
   private String contentType = "text/plain";
   private String encoding = "UTF-8";
   /**
    * Maps each header name to its values, kept in the order they were added. Before a call it
    * holds headers to send; after the stream doPost it holds the response headers instead.
    */
   private Map<String, List<String>> headers = new HashMap<>();
   /**
    * In the XML doPost these bytes are written ahead of the XML body, then overwritten with the
    * response's block, which is null when the response has none.
    */
   private byte [] appContext = null;

   public HttpClient (String url) throws SystemException
   {
      this(url, LogMgr.getFrameworkLogger());
   }

   /**
    * The URL is parsed once here and no connection is opened; a malformed URL is wrapped in
    * SystemException.
    */
   public HttpClient (String url, Logger log) throws SystemException
   {
      this.log = log;
      if (log.debug) log.debug("Constructing HttpClient for redirection to '&1'", url);

      try
      {
         this.url = new URL(url);
      }
      catch (MalformedURLException e)
      {
         throw new SystemException(e, "Malformed URL '&1'", url);
      }
   }

   /**
    * Only used as the charset parameter of the Content-Type header that the XML doPost sends.
    */
   public void setRequestCharsetType (String encoding)
   {
      this.encoding = encoding;
   }

   /**
    * Like the charset, this is only applied by the XML doPost.
    */
   public void setRequestContentType (String contentType)
   {
      this.contentType = contentType;
   }

   public void setRequestSOAPAction (String soapAction)
   {
      setRequestProperty(HEADER_SOAP_ACTION, soapAction);
   }

   /**
    * Appends rather than replaces, so two calls with "Accept" send both values. Keys are
    * case-sensitive, so "Cookie" and "cookie" become separate entries.
    */
   public void setRequestProperty (String name, String value)
   {
      List<String> values = headers.get(name);
      if (values == null)
      {
         values = new ArrayList<>();
         headers.put(name, values);
      }
      values.add(value);
   }

   public void setApplicationContext (byte[] appContext)
   {
      this.appContext = appContext;
   }

   public byte[] getApplicationContext()
   {
      return appContext;
   }

   /**
    * Counts distinct header names, not values.
    */
   public int getHeaderCount()
   {
      return headers.size();
   }

   /**
    * Returns the first value only, or null for an unknown name or an empty list.
    */
   public String getHeader (String key)
   {
      List<String> values = headers.get(key);
      if (values != null && !values.isEmpty())
         return values.get(0);
      else
         return null;
   }

   public String [] getHeaders (String key)
   {
      List<String> values = headers.get(key);
      if (values != null && !values.isEmpty())
         return values.toArray(new String[values.size()]);
      else
         return null;
   }

   /**
    * The entry set is backed by the map, so edits through it change the queued headers. After a
    * stream doPost replaces the map, a set obtained earlier no longer reflects the client.
    */
   public Set<Entry<String, List<String>>> getHeaders()
   {
      return headers.entrySet();
   }

   //============================================================================
   // INTERFACE
   //============================================================================

   /**
    * POST XML document from the reader to the given URL and read the response.
    *  Response reading always proceeds to the xml end tag unless some error
    *  occurrs. If no errors were found response writing is completed.
    *  Read request and written response are checked for correctness XML.
    */
   public boolean doPost (FndXmlReader request, FndXmlWriter response)
	    throws SystemException, IOException, ParseException
   {
      int respCode;
      boolean result = true;

      createConnection(true);


      // ----------------------------------------------------
      // Write the request
      // ----------------------------------------------------

      // Let's set the content headers anyway
      http.setRequestProperty(HEADER_CONTENT_TYPE, contentType + "; charset=" + encoding);
      // Tells the receiver how many leading body bytes form the context block, so it can read
      // exactly that many before parsing the XML.
      if (appContext != null)
         http.setRequestProperty(HEADER_APP_CONTEXT_LEN, String.valueOf(appContext.length));

      // Queued headers are added with addRequestProperty after the content headers, so a queued
      // Content-Type adds a second value instead of replacing the first.
      for (Entry<String, List<String>> entry : headers.entrySet())
      {
         String key = entry.getKey();
         for (String value : entry.getValue())
            http.addRequestProperty(key, value);
      }

      if (log.debug) log.debug("Connecting to target URL...");
      // All request properties must be set before this call, because HttpURLConnection refuses
      // changes once it is connected.
      http.connect();

      // Write the data to output.
      // try-with-resources implicitly closes the OutputStream which implicitly flushes it.
      try (OutputStream os = http.getOutputStream())
      {
         // The context bytes must come first so they match the declared length; the XML follows
         // directly after them.
         if (appContext != null)
         {
            if (log.debug) log.debug("Writing Application Context to target URL:\n&1\n.", Str.bytesToString(appContext));
            os.write(appContext);
            os.flush();
         }

         if (log.debug) log.debug("Writing request body to target URL");
         FndXmlWriter reqWriter = new FndXmlWriter(os);
         FndXmlStreamUtil.copy(request, reqWriter);
         reqWriter.close();
      }

      // ----------------------------------------------------
      // Read the response
      // ----------------------------------------------------

      respCode = http.getResponseCode();
      if (log.debug) debugResponseHeaders();

      // A 200 or 202 reply reads the normal body and returns true. A 500 reply reads the error
      // stream, so a fault document still reaches the writer, and returns false. Any other status
      // throws without reading a body.
      switch (respCode)
      {
         case 200: // OK
         case 202: // Accepted
            result = true;
            break;
         case 500: // Internal error
            result = false;
            break;
         default:
            throw new HttpSystemException(respCode, "Post error: &1 &2", String.valueOf(respCode),
                  http.getResponseMessage());
      }

      InputStream is = null;

      try
      {
         if (!result)
            is = http.getErrorStream();
         else
            is = http.getInputStream();

         if (log.debug) log.debug("Reading response body from input stream '&1'", is.getClass().getName());

         // Consumes exactly ApplicationContextLength bytes, so the XML reader starts at the
         // document itself.
         appContext = HttpUtilities.readApplicationContext(http, is, log);

         FndXmlReader respReader = new FndXmlReader(is);
         FndXmlStreamUtil.copy(respReader, response);
         respReader.close();
      }
      finally
      {
         if (is != null) is.close();
      }

      // Clearing the headers starts the next call with none queued; an exception thrown earlier
      // leaves the queued headers in place.
      headers.clear();

      return result;
   }

   /**
    * POST the content of the input stream to the given URL and return the response stream.
    */
   public InputStream doPost (InputStream is) throws SystemException, IOException
   {
      // createConnection has already set Host from the URL, which is why a queued Host is skipped
      // below.
      createConnection(true);

      for (Entry<String, List<String>> entry : headers.entrySet())
      {
         String key = entry.getKey();

         if (HEADER_HOST.equalsIgnoreCase(key))
         {
            if (clsLog.debug) clsLog.debug("Found 'Host' property. Skipping...");
            continue;
         }

         // Skip cookies.
         if ("cookie".equalsIgnoreCase(key))
         {
            if (clsLog.debug) clsLog.debug("Found 'Cookie' property. Skipping...");
            continue;
         }

         for (String value : entry.getValue())
         {
            // Expands a B64{...} section of the value into Base64 before sending it.
            value = encode(value);

            if (clsLog.debug) clsLog.debug("Setting request property '&1=&2'", key, value);

            http.addRequestProperty(key, value);
         }
      }

      http.connect();

      try (OutputStream out = http.getOutputStream())
      {
         // The caller's input stream is copied in full and is not closed here.
         IoUtil.copy(is, out);
      }

      // ----------------------------------------------------
      // Read the response
      // ----------------------------------------------------

      int respCode = http.getResponseCode();
      // This runs before the status check, so even after a failure getHeader reports the response
      // headers and the queued request headers are gone.
      decodeResponseHeaders();

      // The error body is read as text, logged, and carried as the exception's response message.
      if (respCode != HttpURLConnection.HTTP_OK && respCode != HttpURLConnection.HTTP_ACCEPTED)
      {
         String respMsg = IoUtil.toString(http.getErrorStream());
         log.error("Server returned HTTP error: &1 with error content:\n&2\n.", respCode, respMsg);
         throw new HttpSystemException(respMsg, respCode, "Server returned HTTP error: &1", String.valueOf(respCode));
      }

      // The returned stream is still tied to the connection; the caller reads it and then calls
      // disconnect.
      return http.getInputStream();
   }


   /**
    * GET with an XML request and response is not implemented; always throws.
    */
   public boolean doGet (FndXmlReader request, FndXmlWriter response)
	    throws SystemException, IOException, ParseException
   {
      throw new SystemException("GET is not implemented yet");
   }

   public byte [] doGet () throws IfsException, IOException
   {
      createConnection(false);

      // getResponseCode opens the connection implicitly. Only 200 is accepted here, so a 202 also
      // throws.
      int responseCode = http.getResponseCode();

      if (responseCode != HttpURLConnection.HTTP_OK)
         throw new HttpSystemException(responseCode, "Got error: &1", http.getResponseMessage());

      byte[] out;
      try (InputStream in = http.getInputStream())
      {
         out = readStreamToArray(in);
      }
      // The body is fully buffered before the queued headers are cleared.
      headers.clear();
      return out;
   }

   public void disconnect()
   {
      if (log.debug) log.debug("Disconnecting from URL...");
      // The null check means later calls after the first only log.
      if (http != null)
      {
         http.disconnect();
         http = null;
      }
   }

   //============================================================================
   // INTERNALS
   //============================================================================

   private void createConnection (boolean post) throws SystemException, IOException
   {
      if (log.debug) log.debug("Opening &1 connection to &2", post ? "POST" : "GET", url.toString());

      URLConnection conn;

      String protocol = url.getProtocol();
      switch (protocol)
      {
         case "https":
         {
            conn = HttpsClientSupport.getSecureConnection(url);
            break;
         }

         case "http":
         {
            conn = url.openConnection();
            break;
         }

         default:
         {
            // For example, an ftp URL ends here.
            throw new SystemException("Unknown protocol '&1'", protocol);
         }
      }

      // Guards the cast below in case the handler returns a connection that is not HTTP.
      if (!(conn instanceof HttpURLConnection))
      {
         throw new SystemException("Only HTTP(s) connections are supported by this class");
      }

      http = (HttpURLConnection) conn;

      http.setDoOutput(true);
      http.setDoInput(true);
      http.setRequestMethod(post ? HTTP_POST : HTTP_GET);

      int port = url.getPort();
      String host = url.getHost() + (port < 0 ? "" : ":" + port);

      if (clsLog.debug) clsLog.debug("Setting request property '&1=&2'", HEADER_HOST, host);

      http.setRequestProperty(HEADER_HOST, host);

   }

   /**
    * Only the first B64{...} section is encoded, and the text around it is kept. For example,
    * "Basic B64{abc}" becomes "Basic " followed by Util.toBase64Text of the UTF-8 bytes of "abc".
    * A value without the marker is returned unchanged.
    */
   private String encode(String value) throws SystemException
   {
      int start = value.indexOf(BASE64_START);
      if (start < 0)
         return value;

      StringBuilder sb = new StringBuilder();

      // The search for the closing brace starts at the marker, and an opening marker without one
      // is rejected.
      int end = value.indexOf(ENCODE_END, start);
      if (end < 0)
         throw new SystemException("Wrong format of Base64 encoded string: '&1'", value);

      String content = value.substring(start + BASE64_START.length(), end);

      if (start > 0)
         sb.append(value.substring(0, start));

      try
      {
         sb.append(Util.toBase64Text(content.getBytes("UTF-8")));
      }
      catch (IOException e)
      {
         throw new SystemException(e, "Exception while Base64 encoding http header parameter.");
      }

      if (end < value.length())
         sb.append(value.substring(end + ENCODE_END.length()));

      return sb.toString();
   }

   /**
    * Reads one byte at a time until end of stream, holding the whole body in memory.
    */
   private byte[] readStreamToArray (InputStream is) throws IOException
   {
      try (ByteArrayOutputStream baos = new ByteArrayOutputStream())
      {
         int b;
         while ((b = is.read()) != -1)
            baos.write(b);
         return baos.toByteArray();
      }
   }

   private void decodeResponseHeaders()
   {
      headers = new HashMap<>();
      for (Entry<String, List<String>> entry : http.getHeaderFields().entrySet())
      {
         // HttpURLConnection reports the status line under a null key, which is dropped here. The
         // values are copied into new lists because the connection's map is not modifiable.
         if (entry.getKey() != null)
            headers.put(entry.getKey(), new ArrayList<>(entry.getValue()));
      }
   }

   private void debugResponseHeaders()
   {
      // Unlike decodeResponseHeaders, this keeps the null-keyed status line and prints it with key
      // "null".
      Map<String, List<String>> map = http.getHeaderFields();
      Set<Entry<String, List<String>>> set = map.entrySet();
      AutoString buf = new AutoString();
      buf.append("Resopnse headers:\n");
      for (Iterator<Entry<String, List<String>>> itr = set.iterator(); itr.hasNext();)
      {
         Entry<String, List<String>> entry = itr.next();
         String key = entry.getKey();
         List<String> list = entry.getValue();
         for (int i = 0, size = list.size(); i < size; i++)
            buf.append(" ", key, ":\t'", list.get(i), "'\n");
      }
      buf.append("\n.");
      log.debug(buf.toString());
   }
}
