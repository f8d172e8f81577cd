/*
 * Lets a bean fetch other implementation beans registered by class, and gives access to the
 * injected standard entity handler, failing with SystemException when either is missing.
 */
package ifs.fnd.sf.j2ee;

import ifs.fnd.base.SystemException;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJB;

abstract class FndDependentBean extends FndAbstractBean {

   /**
    * Created on the first registration; a second bean for the same class replaces the first.
    */
   private Map<Class, FndImplementationLocal> referencedBeans;

   @EJB(name = "Standard_Entity_Handler")
   private StandardEntityHandlerLocal standardEntityHandler;

   protected FndDependentBean() {
      if (clsLog.debug) {
         clsLog.debug("Created bean [&1]", getClass().getName());
      }
   }

   protected void addReferencedBean(Class cls, FndImplementationLocal bean) {
      if (referencedBeans == null) {
         referencedBeans = new HashMap<Class, FndImplementationLocal>();
      }
      referencedBeans.put(cls, bean);
   }

   /**
    * The registered map is checked first. A request for the bean's own class returns this bean if
    * it implements FndImplementationLocal, which covers a bean depending on itself. Anything else
    * is a missing dependency.
    */
   FndImplementationLocal getReferencedBean(Class cls) throws SystemException {
      if (clsLog.debug) {
         clsLog.debug("Fetching referenced bean [&1]", cls.getName());
      }
      if (referencedBeans != null) {
         FndImplementationLocal bean = referencedBeans.get(cls);
         if (bean != null) {
            return bean;
         }
      }
      if (cls == getClass() && this instanceof FndImplementationLocal) {
         if (clsLog.debug) {
            clsLog.debug("Circular dependency to the current bean [&1] detected.", cls.getName());
         }
         return (FndImplementationLocal) this;
      }
      SystemException e = new SystemException("MISS_EJB_DEPENDENCY: Bean [&1] has no dependency to implementation bean [&2]", getClass().getName(), cls.getName());
      clsLog.error(e, "Missing dependency between beans");
      throw e;
   }

   /**
    * Throws rather than returning null when the container did not inject the handler.
    */
   StandardEntityHandler getStandardEntityHandler() throws SystemException {
      if (standardEntityHandler == null) {
         throw new SystemException("STD_NOT_INJECTD:Reference to StandardEntityHandler has not been injected to bean [&1]", getClass().getName());
      }

      return standardEntityHandler;
   }

}
