/*
 * Opens a connection for an HTTPS URL. Unless the system property ssl.verify_hostname is "true",
 * it installs a hostname verifier that accepts every host. An IOException while opening is wrapped
 * in SystemException.
 */
package ifs.fnd.http;

import ifs.fnd.base.SystemException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HttpsClientSupport
{
   private HttpsClientSupport() { }
   
   public static HttpURLConnection getSecureConnection(URL url) throws SystemException, IOException
   {
      HttpURLConnection conn;
      
      try
      {
         conn = (HttpURLConnection)url.openConnection();
         
         // An unset property counts as "true". The comparison is case-sensitive, so "TRUE" also
         // turns verification off.
         boolean nameVerified = "true".equals(System.getProperty("ssl.verify_hostname", "true"));         
         
         // Hostname verification can be switched off with the ssl.verify_hostname system property.
         if (!nameVerified)
         {
            HttpsURLConnection connection = (HttpsURLConnection)conn;
            
            HostnameVerifier verifier = new HostnameVerifier()
            {  
                @Override
				public boolean verify(String hostname, SSLSession session) { return true; }
            };
         
            connection.setHostnameVerifier(verifier);  
         }
      }
      catch (IOException e)
      {
         throw new SystemException(e, "Exception while opening HTTPS connection: '&1'", e.toString());
      }
      
      return conn;
   }
}
