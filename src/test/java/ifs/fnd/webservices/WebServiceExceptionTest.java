package ifs.fnd.webservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ifs.fnd.base.SystemException;

import javax.xml.bind.annotation.XmlType;

import org.junit.Test;

public class WebServiceExceptionTest
{
   @Test
   public void faultBeanCarriesTheIfsException()
   {
      SystemException cause = new SystemException("Cannot read &1", "X");
      WebServiceException fault = new WebServiceException(cause);
      assertArrayEquals(new String[] {"message", "type", "extraInfo", "causedClass", "causedStackTrace"},
                        WebServiceException.class.getAnnotation(XmlType.class).propOrder());
      assertEquals(cause.getMessage(), fault.getMessage());
      assertEquals(cause.getType(), fault.getType());
      assertEquals(cause.getExtraInfo(), fault.getExtraInfo());
      assertEquals(SystemException.class.getName(), fault.getCausedClass());
      assertTrue(fault.getCausedStackTrace(), fault.getCausedStackTrace().contains("faultBeanCarriesTheIfsException"));
   }
}
