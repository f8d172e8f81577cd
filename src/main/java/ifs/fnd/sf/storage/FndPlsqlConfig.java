/*
 * Reads the application owner once, from a properties snapshot during class initialization, and
 * returns that same value on every later call.
 */
package ifs.fnd.sf.storage;

import ifs.fnd.service.IfsProperties;

public final class FndPlsqlConfig  
{
  private static final String APPLICATION_OWNER;
  
  static 
  {
	  
     APPLICATION_OWNER = IfsProperties.getSnapshot().getApplicationOwner();
  }
	
	public static String getApplicationOwner() 
   {
      return APPLICATION_OWNER;
   }
}
