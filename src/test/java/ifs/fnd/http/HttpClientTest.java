/*
 * Exercises the HTTP client against an in-process server on a free local port. Its single handler
 * records the last request's headers and body, then answers with the status given as the URL path
 * and a body of a three-byte application context followed by an XML document. Tests cover XML
 * posts with context exchange, stream posts with request properties, status handling, GET, reading
 * a context from a servlet request, and the hostname check for HTTPS connections. The recorded
 * request lives in static fields, so each test reads them right after its own call returns.
 */
package ifs.fnd.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ifs.fnd.base.SystemException;
import ifs.fnd.record.serialization.FndXmlReader;
import ifs.fnd.record.serialization.FndXmlWriter;
import ifs.fnd.util.IoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

/**
 * HttpClient against a server on 127.0.0.1: the path /STATUS answers with that status, the
 * response application context "CTX" (header ApplicationContextLength) and the XML RESPONSE.
 */
public class HttpClientTest {

   /**
    * The XML part of every response body; tests check for it after the context prefix.
    */
   private static final String RESPONSE = "<r><a>1</a></r>";
   private static HttpServer server;
   private static String base;
   /**
    * Overwritten by every handled request, so these values are only meaningful while no other test
    * sends requests at the same time.
    */
   private static Headers lastHeaders;
   private static String lastBody;

   @BeforeClass
   public static void startServer() throws Exception {
      // Port 0 lets the system pick a free port; base is built from the port actually bound.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", ex -> {
         lastHeaders = ex.getRequestHeaders();
         lastBody = IoUtil.toString(ex.getRequestBody());
         byte[] out = ("CTX" + RESPONSE).getBytes(StandardCharsets.UTF_8);
         // The header tells the client how many leading body bytes are the application context,
         // here the three bytes of CTX.
         ex.getResponseHeaders().add("ApplicationContextLength", "3");
         // The path after the leading slash is parsed as the status, so base + 404 answers with
         // 404.
         ex.sendResponseHeaders(Integer.parseInt(ex.getRequestURI().getPath().substring(1)), out.length);
         try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
         }
      });
      server.start();
      base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
   }

   @AfterClass
   public static void stopServer() {
      server.stop(0);
   }

   private static boolean postXml(int status, ByteArrayOutputStream out) throws Exception {
      HttpClient client = new HttpClient(base + status);
      client.setApplicationContext("APP".getBytes(StandardCharsets.UTF_8));
      FndXmlReader req = new FndXmlReader(new ByteArrayInputStream("<req><b>2</b></req>".getBytes(StandardCharsets.UTF_8)));
      FndXmlWriter resp = new FndXmlWriter(out);
      boolean ok = client.doPost(req, resp);
      // Closing the writer flushes the copied response into out before the caller reads it.
      resp.close();
      // Reached only when doPost returns; the client must then hold the context the server sent.
      assertArrayEquals("CTX".getBytes(StandardCharsets.UTF_8), client.getApplicationContext());
      return ok;
   }

   @Test
   public void postXmlSendsContextAndBodyAndCopiesResponse() throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      assertTrue(postXml(200, out));
      // The request body is the client's context bytes followed directly by the serialized XML,
      // declaration included.
      assertTrue(lastBody, lastBody.startsWith("APP<?xml"));
      assertTrue(lastBody, lastBody.endsWith("<req><b>2</b></req>"));
      assertEquals("text/plain; charset=UTF-8", lastHeaders.getFirst("Content-Type"));
      // The client sends the length of its own context, three bytes for APP.
      assertEquals("3", lastHeaders.getFirst("ApplicationContextLength"));
      assertTrue(out.toString("UTF-8").endsWith(RESPONSE));
   }

   @Test
   public void postXmlStatus500IsFalseOtherStatusThrows() throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Status 500 gives false and the response XML is still copied to the writer; 404 throws
      // instead.
      assertFalse(postXml(500, out));
      assertTrue(out.toString("UTF-8").endsWith(RESPONSE));
      try {
         postXml(404, new ByteArrayOutputStream());
         fail();
      } catch (HttpSystemException e) {
         assertEquals(404, e.getResponseCode());
      }
   }

   @Test
   public void postStreamSendsPropertiesAndReturnsResponse() throws Exception {
      HttpClient client = new HttpClient(base + "202");
      // A value wrapped in B64{...} is sent Base64-encoded, as the Authorization check below
      // shows.
      client.setRequestProperty("Authorization", "Basic B64{user:pw}");
      client.setRequestProperty("Cookie", "a=b");
      InputStream in = client.doPost(new ByteArrayInputStream("data".getBytes(StandardCharsets.UTF_8)));
      // A stream post returns the raw body with the context prefix, unlike the XML post, which
      // strips it.
      assertEquals("CTX" + RESPONSE, IoUtil.toString(in));
      assertEquals("data", lastBody);
      assertEquals("Basic dXNlcjpwdw==", lastHeaders.getFirst("Authorization"));
      // The Cookie property does not reach the server.
      assertNull(lastHeaders.getFirst("Cookie"));
   }

   @Test
   public void propertyWithTwoValuesSendsBoth() throws Exception {
      HttpClient client = new HttpClient(base + "200");
      client.setRequestProperty("X-Value", "1");
      client.setRequestProperty("X-Value", "2");
      client.doPost(new FndXmlReader(new ByteArrayInputStream("<a/>".getBytes(StandardCharsets.UTF_8))), new FndXmlWriter(new ByteArrayOutputStream()));
      // Setting a property twice sends both values instead of replacing the first.
      assertEquals(Arrays.asList("1", "2"), lastHeaders.get("X-Value"));
      client.setRequestProperty("X-Value", "1");
      client.setRequestProperty("X-Value", "2");
      client.doPost(new ByteArrayInputStream(new byte[0])).close();
      // The stream post must send the same two values as the XML post.
      assertEquals(Arrays.asList("1", "2"), lastHeaders.get("X-Value"));
   }

   @Test
   public void postStreamErrorCarriesBodyAndBadB64Throws() throws Exception {
      try {
         // A failing stream post throws with the status and the full response body, context prefix
         // included.
         new HttpClient(base + "503").doPost(new ByteArrayInputStream(new byte[0]));
         fail();
      } catch (HttpSystemException e) {
         assertEquals(503, e.getResponseCode());
         assertEquals("CTX" + RESPONSE, e.getResponseMessage());
      }
      HttpClient client = new HttpClient(base + "200");
      // An unclosed B64{ wrapper makes the post fail with a SystemException whose message mentions
      // Base64.
      client.setRequestProperty("X", "B64{open");
      try {
         client.doPost(new ByteArrayInputStream(new byte[0]));
         fail();
      } catch (SystemException e) {
         assertTrue(e.getMessage().contains("Base64"));
      }
   }

   @Test
   public void getReturnsBodyBytes() throws Exception {
      assertEquals("CTX" + RESPONSE, new String(new HttpClient(base + "200").doGet(), StandardCharsets.UTF_8));
      // A GET sends no body, so the handler records an empty string.
      assertEquals("", lastBody);
   }

   /**
    * Builds a minimal servlet request as a dynamic proxy: getHeader for ApplicationContextLength
    * returns the given text, and every other call returns null.
    */
   private static HttpServletRequest request(String ctxLength) {
      return (HttpServletRequest) Proxy.newProxyInstance(HttpClientTest.class.getClassLoader(),
            new Class<?>[] { HttpServletRequest.class },
            (p, m, a) -> "getHeader".equals(m.getName()) && "ApplicationContextLength".equals(a[0]) ? ctxLength : null);
   }

   @Test
   public void readApplicationContextFromServletRequest() throws Exception {
      InputStream in = new ByteArrayInputStream("ABCDE<x/>".getBytes(StandardCharsets.UTF_8));
      // Five context bytes are taken from the stream, and the rest stays there for the caller to
      // read.
      assertEquals("ABCDE", new String(HttpUtilities.readApplicationContext(request("5"), in, null), StandardCharsets.UTF_8));
      assertEquals("<x/>", IoUtil.toString(in));
      try {
         // A length of 10241 is refused, and the message names that length.
         HttpUtilities.readApplicationContext(request("10241"), in, null);
         fail();
      } catch (RefusedRequestException e) {
         assertTrue(e.getMessage().contains("10241"));
      }
   }

   @Test
   public void secureConnectionSkipsHostnameCheckUnlessVerifyIsTrue() throws Exception {
      // No request is sent through these connections; only their hostname verifiers are inspected.
      java.net.URL url = new java.net.URL("https://127.0.0.1:1/");
      HttpsURLConnection checked = (HttpsURLConnection) HttpsClientSupport.getSecureConnection(url);
      // Without the property, the connection keeps the platform's default hostname verifier.
      assertEquals(HttpsURLConnection.getDefaultHostnameVerifier(), checked.getHostnameVerifier());
      // With the property false, the verifier accepts a host name that does not match; the
      // property is cleared in finally so later connections get the default again.
      System.setProperty("ssl.verify_hostname", "false");
      try {
         HttpsURLConnection open = (HttpsURLConnection) HttpsClientSupport.getSecureConnection(url);
         assertTrue(open.getHostnameVerifier().verify("other.host", null));
      } finally {
         System.clearProperty("ssl.verify_hostname");
      }
   }
}
