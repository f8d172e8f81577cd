package ifs.fnd.sf.j2ee.meta;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.FndAbstractAggregate;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndQueryRecord;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.serialization.FndXmlUtil;
import ifs.fnd.util.Str;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Cache of the meta data of the deployed application.
 * <p>
 * Every module of the application ships its part of the configuration as the resource
 * {@link #CONFIG_RESOURCE}: an {@link ApplicationConfig} record in the framework's XML format, that
 * is packages with their handlers (NAME and TYPE) and the handlers' operations (NAME). The TYPE of
 * a handler is the Java class (bean class or local interface) with the handler's operations. Each
 * operation is the public method named like the operation with a lower-case first letter, for
 * example GetUser is getUser, whose last parameter is an FndContext:
 * <ul>
 *   <li>{@code (FndContext)}: an operation without request;</li>
 *   <li>{@code (ParameterListView, FndContext)}: request and response are the IN and OUT parts of
 *       the parameter list view;</li>
 *   <li>{@code (View, FndContext)} or {@code (ViewArray, FndContext)}: the record or array goes in
 *       and the same view comes back.</li>
 * </ul>
 * The application name is the name the container gives the application (java:app/AppName).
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
      String appName = null;
      try
      {
         appName = InitialContext.doLookup("java:app/AppName");
      }
      catch (NamingException e)
      {
         if (log.warning)
            log.warning("Application name not found in JNDI: &1", e.toString());
      }

      FndApplicationMeta app = new FndApplicationMeta(appName);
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

   private static void addOperation(FndHandlerMeta handler, Class<?> cls, String opName) throws IfsException
   {
      String javaName = Character.toLowerCase(opName.charAt(0)) + opName.substring(1);
      Method method = null;

      for (Method m : cls.getMethods())
      {
         Class<?>[] params = m.getParameterTypes();
         if (m.getName().equals(javaName) && params.length > 0 && params.length <= 2
             && params[params.length - 1] == FndContext.class)
            method = m;
      }

      if (method == null)
         throw new SystemException("Class '&1' has no method '&2' for operation '&3' of handler '&4'",
                                   cls.getName(), javaName, opName, handler.getName());

      Class<?>[] params = method.getParameterTypes();
      if (params.length == 1)
      {
         new FndOperationMeta(handler, opName, null, null, null);
         return;
      }

      Class<?> type = params[0];
      if (FndAbstractArray.class.isAssignableFrom(type))
      {
         FndRecordMeta meta = viewMeta(((FndAbstractArray) newInstance(type)).newRecord());
         FndOperationMeta op = new FndOperationMeta(handler, opName, null, null, null);
         new FndParameterMeta(op, "ARRAY", FndParameterMeta.Type.VIEW, FndParameterMeta.Direction.IN_OUT, meta, true);
      }
      else if (FndAbstractRecord.class.isAssignableFrom(type) && type != FndQueryRecord.class)
      {
         FndAbstractRecord rec = (FndAbstractRecord) newInstance(type);
         FndRecordMeta meta = viewMeta(rec);
         if (meta.isParameterListView())
         {
            // The records of the parts become the external views, so they need their classes too.
            boolean returnsArray = false;
            for (int i = 0; i < rec.getAttributeCount(); i++)
            {
               FndAttribute attr = rec.getAttribute(i);
               if (attr instanceof FndAbstractArray)
               {
                  viewMeta(((FndAbstractArray) attr).newRecord());
                  returnsArray |= attr.getMeta().getDirection() == FndAttributeMeta.RETURN_VALUE;
               }
               else if (attr instanceof FndAbstractAggregate)
                  viewMeta(FndAttributeInternals.getTemplateRecord((FndAbstractAggregate) attr));
            }
            new FndOperationMeta(handler, opName, null, null, null, meta).setReturnsArray(returnsArray);
         }
         else
         {
            FndOperationMeta op = new FndOperationMeta(handler, opName, null, null, null);
            new FndParameterMeta(op, "RECORD", FndParameterMeta.Type.VIEW, FndParameterMeta.Direction.IN_OUT, meta, false);
         }
      }
      else
         throw new SystemException("Parameter type '&1' of operation '&2' of handler '&3' is not supported",
                                   type.getName(), opName, handler.getName());
   }

   private static Object newInstance(Class<?> cls) throws SystemException
   {
      try
      {
         return cls.newInstance();
      }
      catch (InstantiationException | IllegalAccessException e)
      {
         throw new SystemException(e, "Cannot create an instance of '&1'", cls.getName());
      }
   }

   /**
    * Returns the meta of the record. A view whose meta names no view class gets the record's
    * class, which the invoker and the WSDL generation create their records from.
    */
   private static FndRecordMeta viewMeta(FndAbstractRecord rec)
   {
      FndRecordMeta meta = rec.getMeta();
      if (Str.isEmpty(meta.getViewClassName()))
         meta.setViewClassName(rec.getClass().getName());
      return meta;
   }
}
