package ifs.fnd.base;

import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.remote.FndRemoteContext;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
   This class is used for various purposes related to the JSF framework. The class is essentially a
   Singleton. The class of the active FndFramework is read from FndFramework.properties
   when this class is loaded.
*/

public class FndFramework
{
   public static final String BASE = "BASE";
   public static final String J2EE = "J2EE";
   public static final String STA  = "STA";

   private static final String MANIFEST_PATH = "META-INF/MANIFEST.MF";
   private static final String IMPL_VERSION = "Implementation-Version";
   private static final String IMPL_TITLE   = "Implementation-Title";


   /**
    * Each row holds a display name and the path of a class inside that library; the path locates
    * the library's manifest. A row whose class is not on the class path is skipped.
    */
   private static final String[][] JSF_ARCHIVES = new String[][]
   {
      {"JSF",                 "/ifs/fnd/base/FndFramework.class"},
      {"Common",              "/ifs/fnd/log/LoggerConfig.class"},
      {"JSF EJBs",            "/ifs/fnd/sf/ejbs/PlsqlGateway.class"},
      {"Gateway",             "/ifs/fnd/gateway/IfsAbstractGateway.class"},
      {"Re-auth Providers",   "/ifs/fnd/reauth/sp/DatabaseAuthenticator.class"}
   };

   /**
    *  The time when framework was started. 
    */
   private final transient long startupTime = System.currentTimeMillis();

   /**
	  Used to hold the framework version (shown to the end user).
    */
   private String displayVersion;

   /**
	  Used to hold the internal framework implementation version.
    */
   private String implementationVersion;

   /**
    * Built during class initialization, so any exception escaping loadFramework fails the
    * initialization of FndFramework itself.
    */
   private static final FndFramework framework = loadFramework();

   public String getDisplayVersion()
   {
      return displayVersion;
   }

   public String getImplementationVersion()
   {
      return implementationVersion;
   }
   
   /**
    * Returns the time when framework was started.
    * @return startup time (as created with System.currentTimeMillis()). 
    * @see System#currentTimeMillis()
    */
   public long getStartupTime()
   {
      return startupTime;
   }
   
   
   public String getType()
   {
      return BASE;
   }

   /**
    * Instantiates the class named by FrameworkClass in FndFramework.properties, found next to this
    * class. That class needs a public no-argument constructor and must be an FndFramework, or the
    * cast fails.
    */
   private static FndFramework loadFramework()
   {
      Logger log = LogMgr.getFrameworkLogger();

      InputStream is = null;

      try
      {
         is = FndFramework.class.getResourceAsStream("FndFramework.properties");
         Properties prop = new Properties();
         prop.load(is);

         String clsName = prop.getProperty("FrameworkClass");
         Class cls = Class.forName(clsName);

         FndFramework frm = (FndFramework)cls.newInstance();
         frm.checkLibraryVersions();

         if (log.trace)
            log.trace("FndFramework class &1 loaded.", frm.getClass().getName());

         return frm;
      }
      catch (ClassNotFoundException | IllegalAccessException | InstantiationException | IOException e)
      {
         // Only these checked exceptions are wrapped; runtime exceptions such as a failed cast
         // pass through unchanged.
         throw error(e);
      }
      finally
      {
         try
         {
            if (is != null)
            {
               is.close();
            }
         }
         catch (IOException e)
         {
            log.debug("FndFramework: Could not close InputStream (FndFramework.properties)");
         }
      }

   }

   private static RuntimeException error(Exception e)
   {
      // Only the string form of e is kept; e is not set as the cause.
      return new RuntimeException("FNDFRAMEWORK: Cannot instantiate FndFramework: " + e);
   }

   /**
      Get the framework singleton instance.
    */
   public static FndFramework getFramework()
   {
      return framework;
   }


   /**
      Create a new FndContext based on the current FndFramework flavor.
    */
   public FndContext newContext()
   {
      // This class always returns an FndRemoteContext.
      return new FndRemoteContext();
   }

   /**
      Check that all JSF library versions are the same.
      In case of error throw an IfsRuntimeException.
   */
   private void checkLibraryVersions()
   {
      Logger log = LogMgr.getFrameworkLogger();
      try
      {
         // Passing true lets the first library with a version set the baseline that the rest must
         // match.
         checkVersions(getClass(), true, JSF_ARCHIVES);
      }
      catch (RuntimeException e)
      {
         log.error(e, "Error while checking library versions.");
         throw new IfsRuntimeException(e, "Error while checking library versions.");
      }
   }

   /**
    * init stays true until a library with an Implementation-Version is found. That library sets
    * displayVersion from Implementation-Title and sets implementationVersion, and each later
    * version must equal it exactly. Libraries without a manifest or a version are only logged.
    */
   private void checkVersions(Class cls, boolean init, String[][] definitions)
   {
      Logger log = LogMgr.getFrameworkLogger();

      try
      {
         for (String[] def : definitions)
         {
            // Read Manifest file of the class in question
            List<String> manifest = readManifestFile(def[1], cls);
            if (manifest == null)
            {
               // Missing Manifest file => cannot check version but should not cause error either.
               log.info("checkVersions", "Could not open Manifest file for library '" + def[0] + "'");
            }
            else
            {
               String implVersion = getManifestAttribute(IMPL_VERSION, manifest);
               if (implVersion == null)
               {
                  // Missing Implementation-Version in Manifest file => cannot check version but should not cause error either.
                  log.warning("checkVersions", "Attribute '" + IMPL_VERSION + "' missing in Manifest file for library '" + def[0] + "'");
               }
               else
               {
                  if (init)
                  {
                     displayVersion = getManifestAttribute(IMPL_TITLE, manifest);
                     implementationVersion = implVersion;
                  }
                  else if (!implVersion.equals(implementationVersion))
                  {
                     String msg = "Different JSF library versions!";
                     log.error("checkVersions", msg);
                     throw new RuntimeException(msg);
                  }

                  init = false;
               }
            }
         }
      }
      catch (IOException e)
      {
         log.error("checkVersions", e, e.getMessage());
         throw new RuntimeException(e);
      }
   }

   private List<String> readManifestFile(String classPath, Class cls) throws IOException
   {
      Logger log = LogMgr.getFrameworkLogger();

      URL url = cls.getResource(classPath);
      //
      // Construct the URL for the Manifest file from the logical path name.
      //
      if (url == null)
      {
         // null means no such resource/file
         return null;
      }
      else
      {
         // Swaps the class path in the URL for the manifest path. For example,
         // jar:file:/a.jar!/ifs/fnd/base/FndFramework.class becomes
         // jar:file:/a.jar!/META-INF/MANIFEST.MF.
         String manifestPath = url.toExternalForm().replace(classPath, '/' + MANIFEST_PATH);
         URL manifestUrl = new URL(manifestPath);

         List<String> manifest = new ArrayList<>();
         log.trace("readManifestFile", "Reading Manifest from '" + manifestPath + "'");
         // Read as UTF-8, the manifest encoding; both streams close when the block exits.
         try (InputStream is = manifestUrl.openStream();
              BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8")))
         {

            boolean first = true;

            while (true)
            {
               String line = in.readLine();
               log.debug("readManifestFile", "Reading Manifest line: '" + line + "'");
               if (line == null)
                  break;
               // Only trailing whitespace is cut, because a leading space marks a continuation
               // line.
               line = trimLine(line);

               // A continuation is appended to the previous entry without its one leading space.
               // The first line is never treated as one, so manifest is non-empty when get(last)
               // runs.
               if (!first && line.startsWith(" "))
               {
                  // Continuation line
                  line = line.substring(1);
                  int last = manifest.size() - 1;
                  manifest.set(last, manifest.get(last)+line);
               }
               else
               {
                  // Blank lines are kept as empty entries.
                  manifest.add(line);
               }
               first = false;
            }

            // Debug
            StringBuilder buf = new StringBuilder();
            for (String entry: manifest)
            {
               buf.append(entry).append('\n');
            }
            log.trace("readManifestFile", "Manifest file:\n" + buf.toString() + "\n");

         }
         catch (FileNotFoundException e)
         {
            // No manifest, as for classes loaded from a directory.
            return null;
         }
         return manifest;
      }
   }

   /**
    * Returns the trimmed value of the first line whose name equals name exactly, otherwise null.
    * It stops with null at the first line without ':', such as a blank line, so later lines are
    * never examined.
    */
   private String getManifestAttribute(String name, List<String> manifest)
   {
      Logger log = LogMgr.getFrameworkLogger();

      for (String line : manifest)
      {
         int ix = line.indexOf(':');
         if (ix < 0)
         {
            log.error("getAttribute", "Malformed Manifest line: '" + line + "'");
            return null;
         }
         String attrName = line.substring(0, ix).trim();
         if (name.equals(attrName))
         {
            String value = line.substring(ix+1).trim();
            log.trace("getAttribute", "Found attribute: '" + name + '=' + value + '\'');
            return value;
         }
      }
      // Not found
      return null;
   }

   /**
    * Strips trailing characters up to ' ', which covers '\r' and tabs; for example, "a: b \r"
    * becomes "a: b". The same string comes back when nothing is cut.
    */
   private static String trimLine(String value)
   {
      if (value == null)
         return null;

      int len = value.length();
      int i = len;
      while (i > 0 && value.charAt(i-1) <= ' ')
         --i;
      return (i == len) ? value : value.substring(0, i);
   }

}
