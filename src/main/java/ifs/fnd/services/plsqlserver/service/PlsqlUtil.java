/*
 * Static helpers for the PL/SQL service: string checks, number formatting, file reading, buffer
 * creation, null-defaulting reads of record attributes and forwarding of INFO messages to user
 * feedback. The class holds no state and cannot be instantiated.
 */
package ifs.fnd.services.plsqlserver.service;

import ifs.fnd.base.IfsException;
import ifs.fnd.buffer.Buffer;
import ifs.fnd.buffer.StandardBuffer;
import ifs.fnd.record.FndAlpha;
import ifs.fnd.record.FndBoolean;
import ifs.fnd.record.FndInteger;
import ifs.fnd.record.FndText;
import ifs.fnd.service.Util;
import ifs.fnd.services.plsqlserver.AttributeString;
import ifs.fnd.sf.FndUserFeedback;
import ifs.fnd.util.IoUtil;
import ifs.fnd.util.Str;

public final class PlsqlUtil
{

   //===============================================================
   // Static constants
   //===============================================================

   private static final String CRLF = "\r\n";
   public static final String serverDateMask = "yyyy-MM-dd-HH.mm.ss";

   //===============================================================
   // Construction
   //===============================================================

   private PlsqlUtil()
   {
   }

   //===============================================================
   // Globally Accessible API
   //===============================================================

   public static String replace(String str, String substr, String with)
   {
      return Str.replace(str, substr, with);
   }

   public static boolean isEmpty(String str)
   {
      // Only null and the empty string count as empty; whitespace does not.
      return str == null || str.equals("");
   }

   public static String getStackTrace(Throwable t)
   {
      return Util.getStackTrace(t);
   }

   public static String doubleToString(double d)
   {
      // Strip the trailing ".0" that Double.toString appends to whole numbers
      String s = Double.toString(d);
      // E.g. 3.0 gives "3" while 2.5 stays "2.5"; an exponent form such as 1.0E10 does not end in
      // ".0" and is kept as is.
      if (s.endsWith(".0"))
         return s.substring(0, s.length() - 2);
      return s;
   }

   public static String readFile(String filename) throws Exception
   {
      return IoUtil.readFile(filename);
   }

   public static Buffer createNewBuffer()
   {
      return new StandardBuffer();
   }

   public static boolean nvl(FndBoolean attribute, boolean defaultValue)
   {
      Boolean b = attribute.getValue();
      return b == null ? defaultValue : b.booleanValue();
   }

   public static String nvl(FndAlpha attribute, String defaultValue)
   {
      String s = attribute.getValue();
      // An empty string is treated like null, so both yield the default.
      return (s == null || s.length() == 0) ? defaultValue : s;
   }

   public static String nvl(FndText attribute, String defaultValue)
   {
      String s = attribute.getValue();
      return (s == null || s.length() == 0) ? defaultValue : s;
   }

   public static int nvl(FndInteger attribute, int defaultValue)
   {
      Long n = attribute.getValue();
      // The long is narrowed with a cast, so values outside the int range wrap around instead of
      // failing.
      return n == null ? defaultValue : (int)n.longValue();
   }

   public static long nvl(FndInteger attribute, long defaultValue)
   {
      Long n = attribute.getValue();
      return n == null ? defaultValue : n.longValue();
   }

   public static void processInfo(String info) throws IfsException
   {
      // Walks the items until getNextItem returns null; only items named INFO are passed to user
      // feedback, and the rest are ignored.
      AttributeString attrstr = new AttributeString(info);
      while (true)
      {
         FndText item = attrstr.getNextItem();
         if (item == null)
            break;
         String name = item.getName();
         String value = item.getValue();
         if ("INFO".equals(name))
            FndUserFeedback.addUserInfo(value);
      }
   }
}
