package ifs.fnd.sf.j2ee;

import java.util.concurrent.Callable;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;

/**
 * A test bean of the application's module: runs the given code inside the application, where the
 * application's own names (java:app/...) resolve, as they do for code in the application's beans.
 */
@Stateless
@LocalBean
public class InApplication
{
   public <T> T run(Callable<T> code) throws Exception
   {
      return code.call();
   }
}
