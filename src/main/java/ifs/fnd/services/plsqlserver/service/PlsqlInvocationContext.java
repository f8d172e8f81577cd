/*
 * Builds a RequestContext from the current application user and current language, propagating any
 * failure to obtain them.
 */
package ifs.fnd.services.plsqlserver.service;

import ifs.fnd.base.FndContext;
import ifs.fnd.sf.FndServerContext;

/**
 * Contains information about the current call.
 */
public class PlsqlInvocationContext extends RequestContext
{
   public PlsqlInvocationContext() throws Exception
   {
      super(FndServerContext.getCurrentApplicationUser(), FndContext.getCurrentLanguage());
   }
}
