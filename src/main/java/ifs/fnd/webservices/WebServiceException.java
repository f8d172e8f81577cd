package ifs.fnd.webservices;

import ifs.fnd.base.IfsException;
import ifs.fnd.service.Util;

import javax.xml.bind.annotation.XmlType;

/**
 * propOrder names getter properties, not fields: causedStackTrace is read through
 * getCausedStackTrace, which returns the stackTrace field, and message comes from
 * Throwable.getMessage.
 */
@XmlType(propOrder =
{ "message", "type", "extraInfo", "causedClass", "causedStackTrace" })
/**
 * Exception class for exceptions occurred in a web service.
 */
public class WebServiceException extends Exception
{
   private String type;
   private String extraInfo;
   private String causedClass;
   private String stackTrace;

   // t must not be null. The message is taken from t and may be null; the class name and stack
   // trace are captured as strings when the exception is built.
   public WebServiceException(Throwable t)
   {
      super(t.getMessage(), t);
      causedClass = t.getClass().getName();
      stackTrace = Util.getStackTrace(t);

      if (t instanceof IfsException)
      {
         IfsException e = (IfsException)t;
         type = e.getType();
         extraInfo = e.getExtraInfo();
      }
   }

   /**
    * Gets the type id of the original IfsException instances. Is null if the caught exception is one that is not a
    * subclass of IfsException.
    * 
    * @return The type id of the original IfsException instances. Is null if the caught exception is one that is not a
    *         subclass of IfsException.
    */
   public String getType()
   {
      return type;
   }

   /**
    * Gets the extra information of the original IfsException. Is null if the caught exception is one that is not a
    * subclass of IfsException.
    * 
    * @return The extra information of the original IfsException. Is null if the caught exception is one that is not a
    *         subclass of IfsException.
    */
   public String getExtraInfo()
   {
      return extraInfo;
   }

   /**
    * Gets the full class name of the caught exception class.
    * 
    * @return The full class name of the caught exception class.
    */
   public String getCausedClass()
   {
      return causedClass;
   }

   /**
    * Gets the stack trace of the caught exception.
    * 
    * @return The stack trace of the caught exception.
    */
   public String getCausedStackTrace()
   {
      return stackTrace;
   }
}
