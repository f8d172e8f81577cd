package ifs.fnd.sf.j2ee.meta;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.serialization.FndXmlUtil;
import ifs.fnd.service.IfsProperties;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Enumeration;

/**
 * Cache of the meta data of the deployed application.
 * <p>
 * Every module of the application ships its part of the configuration as the resource
 * {@link #CONFIG_RESOURCE}: an {@link ApplicationConfig} record in the framework's XML format, that
 * is packages with their handlers (NAME and TYPE) and the handlers' operations (NAME). The TYPE of
 * a handler is its meta class, written with the application: for each operation it has a public
 * static method, named like the operation with a lower-case first letter, that takes the
 * FndHandlerMeta and creates the operation in it with the public constructors of FndOperationMeta
 * and FndParameterMeta.
 * <p>
 * The application name is the setting fnd.applicationName.
 */
public final class FndJ2eeMetaCache
{
   /**
    * The class path resource with a module's part of the application configuration.
    */
   public static final String CONFIG_RESOURCE = "META-INF/ApplicationConfig.xml";

   private static FndApplicationMeta application;

   private FndJ2eeMetaCache()
   {
   }

   /**
    * Returns the meta data of the application, read on the first call. Returns null if the
    * configuration cannot be read; the error is logged and the next call tries again.
    */
   public static synchronized FndApplicationMeta getApplication()
   {
      if (application == null)
      {
         Logger log = LogMgr.getFrameworkLogger();
         try
         {
            application = load(log);
         }
         catch (IfsException e)
         {
            log.error(e, "Cannot read the application meta data: &1", e.getMessage());
         }
      }
      return application;
   }

   private static FndApplicationMeta load(Logger log) throws IfsException
   {
      FndApplicationMeta app = new FndApplicationMeta(IfsProperties.getSnapshot().getApplicationName());
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      if (loader == null)
         loader = FndJ2eeMetaCache.class.getClassLoader();

      try
      {
         Enumeration<URL> urls = loader.getResources(CONFIG_RESOURCE);
         while (urls.hasMoreElements())
         {
            URL url = urls.nextElement();
            if (log.debug)
               log.debug("Reading application configuration '&1'", url);

            ApplicationConfig config = new ApplicationConfig();
            try (InputStream in = url.openStream())
            {
               FndXmlUtil.parseRecord(in, config, true);
            }
            addPackages(app, config, loader);
         }
      }
      catch (IOException e)
      {
         throw new SystemException(e, "Cannot read &1: &2", CONFIG_RESOURCE, e.getMessage());
      }

      app.freeze();
      return app;
   }

   /**
    * The configuration names no components, so each package is its own component. A package named
    * in several modules collects the handlers of all of them.
    */
   private static void addPackages(FndApplicationMeta app, ApplicationConfig config, ClassLoader loader)
      throws IfsException
   {
      for (int p = 0; p < config.packages.size(); p++)
      {
         Pkg pkgView = config.packages.get(p);
         String pkgName = pkgView.name.getValue();
         FndPackageMeta pkg = app.getOrCreatePackage(pkgName, pkgName);

         for (int h = 0; h < pkgView.handlers.size(); h++)
         {
            Handler handlerView = pkgView.handlers.get(h);
            FndHandlerMeta handler = new FndHandlerMeta(pkg, handlerView.name.getValue());
            Class<?> cls;
            try
            {
               cls = Class.forName(handlerView.type.getValue(), true, loader);
            }
            catch (ClassNotFoundException e)
            {
               throw new SystemException(e, "Class '&1' of handler '&2' not found",
                                         handlerView.type.getValue(), handler.getName());
            }

            for (int o = 0; o < handlerView.operations.size(); o++)
               addOperation(handler, cls, handlerView.operations.get(o).name.getValue());
         }
      }
   }

   /**
    * Calls the handler's meta method for the operation: the public static method of the handler's
    * meta class named like the operation with a lower-case first letter, for example findUsers for
    * FindUsers, which takes the handler and creates the operation's FndOperationMeta and
    * parameters in it.
    */
   private static void addOperation(FndHandlerMeta handler, Class<?> metaCls, String opName) throws IfsException
   {
      String methodName = Character.toLowerCase(opName.charAt(0)) + opName.substring(1);
      try
      {
         metaCls.getMethod(methodName, FndHandlerMeta.class).invoke(null, handler);
      }
      catch (NoSuchMethodException | IllegalAccessException e)
      {
         throw new SystemException(e, "Class '&1' has no meta method '&2' for operation '&3' of handler '&4'",
                                   metaCls.getName(), methodName, opName, handler.getName());
      }
      catch (InvocationTargetException e)
      {
         Throwable t = e.getTargetException();
         throw new SystemException(t, "Meta method '&1.&2' failed: &3", metaCls.getName(), methodName, t.toString());
      }
   }
}
