package ifs.fnd.service;

import ifs.fnd.base.IfsRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The framework settings. They are read once from the resource <code>/ifs-fnd.properties</code>
 * on the class path; a system property with the same name overrides a value from the file.
 *
 * <p>{@link #getSnapshot} returns the settings as they are at the time of the call; a snapshot
 * never changes afterwards. A value that is an encrypted token, as printed by
 * <code>ifs.fnd.base.FndEncryption</code>, is decrypted when it is read.
 *
 * <p>Settings read by the framework:
 * <ul>
 * <li><code>fnd.applicationOwner</code>: the database schema that owns the application objects</li>
 * <li><code>fnd.applicationName</code>: the name of the application (deployment)</li>
 * <li><code>fnd.defaultFetchSize</code>, <code>fnd.maxFetchSize</code>: JDBC fetch sizes</li>
 * <li><code>fnd.encryptionKey</code>: the key used by {@link IfsEncryption}</li>
 * <li>others read by name through the getProperty methods</li>
 * </ul>
 */
public final class IfsProperties
{
   /** The class path resource holding the settings. */
   public static final String RESOURCE = "/ifs-fnd.properties";

   public static final String APPLICATION_OWNER = "fnd.applicationOwner";
   public static final String APPLICATION_NAME = "fnd.applicationName";
   public static final String DEFAULT_FETCH_SIZE = "fnd.defaultFetchSize";
   public static final String MAX_FETCH_SIZE = "fnd.maxFetchSize";
   public static final String ENCRYPTION_KEY = "fnd.encryptionKey";

   private static final int DEFAULT_FETCH_SIZE_VALUE = 50;
   private static final int MAX_FETCH_SIZE_VALUE = 500;

   /** The settings from the file, loaded once. */
   private static final Properties FILE_PROPERTIES = load();

   private final Properties props;

   private IfsProperties(Properties props)
   {
      this.props = props;
   }

   /**
    * Returns the current settings: those of the file, overridden by the system properties.
    */
   public static IfsProperties getSnapshot()
   {
      Properties p = new Properties();
      p.putAll(FILE_PROPERTIES);
      Properties sys = System.getProperties();
      for (String name : sys.stringPropertyNames())
         p.setProperty(name, sys.getProperty(name));
      return new IfsProperties(p);
   }

   private static Properties load()
   {
      Properties p = new Properties();
      try (InputStream in = IfsProperties.class.getResourceAsStream(RESOURCE))
      {
         if (in != null)
            p.load(in);
      }
      catch (IOException e)
      {
         throw new IfsRuntimeException(e, "Cannot read the settings file &1: &2", RESOURCE, e.getMessage());
      }
      return p;
   }

   /**
    * Returns the value of a setting, decrypted if it is an encrypted token.
    * @return the value, or null if the setting is not set
    */
   public String getProperty(String name)
   {
      String value = props.getProperty(name);
      if (value != null && IfsEncryption.isToken(value))
      {
         try
         {
            value = IfsEncryption.decrypt(value);
         }
         catch (IfsEncryption.EncryptionException e)
         {
            throw new IfsRuntimeException(e, "Cannot decrypt the value of setting &1: &2", name, e.getMessage());
         }
      }
      return value;
   }

   /**
    * Returns a boolean setting: true if its value is "true" in any case.
    * @param defaultValue the value if the setting is not set
    */
   public boolean getProperty(String name, boolean defaultValue)
   {
      String value = getProperty(name);
      return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
   }

   /**
    * Returns an integer setting.
    * @param defaultValue the value if the setting is not set
    * @throws NumberFormatException if the value is not an integer
    */
   public int getProperty(String name, int defaultValue)
   {
      String value = getProperty(name);
      return value == null ? defaultValue : Integer.parseInt(value.trim());
   }

   /**
    * Returns the database schema that owns the application objects (setting fnd.applicationOwner).
    */
   public String getApplicationOwner()
   {
      return getProperty(APPLICATION_OWNER);
   }

   /**
    * Returns the name of the application (setting fnd.applicationName).
    */
   public String getApplicationName()
   {
      return getProperty(APPLICATION_NAME);
   }

   /**
    * Returns the fetch size given to every query statement (setting fnd.defaultFetchSize).
    */
   public int getDefaultFetchSize()
   {
      return getProperty(DEFAULT_FETCH_SIZE, DEFAULT_FETCH_SIZE_VALUE);
   }

   /**
    * Returns the largest fetch size used for a query with a row limit (setting fnd.maxFetchSize).
    */
   public int getMaxFetchSize()
   {
      return getProperty(MAX_FETCH_SIZE, MAX_FETCH_SIZE_VALUE);
   }
}
