package ifs.fnd.record.serialization;

import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.service.Util;

import java.io.IOException;

/**
 * Static helpers for the serializers: text encodings of binary data, record creation
 * from a view class name and the upper-case form of mixed-case names.
 */
public final class FndUtil
{
   private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

   // static methods only -> private constructor
   //
   private FndUtil()
   {
   }

   /**
    * Creates a record by the public no-argument constructor of the named view class.
    * @param className the full name of a class extending FndAbstractRecord
    * @return a new record
    * @throws SystemException if the class cannot be found or instantiated, or is not a record
    */
   public static FndAbstractRecord newRecord(String className) throws SystemException
   {
      try
      {
         return Class.forName(className).asSubclass(FndAbstractRecord.class).newInstance();
      }
      catch (ClassNotFoundException | InstantiationException | IllegalAccessException | ClassCastException e)
      {
         throw new SystemException(e, "NEWRECORD:Cannot create record of class '&1': &2", className, e.toString());
      }
   }

   /**
    * Creates a record of the view class named by the meta.
    * @param meta the record meta, with its view class name set
    * @return a new record
    * @throws SystemException if the view class cannot be instantiated
    */
   public static FndAbstractRecord newRecord(FndRecordMeta meta) throws SystemException
   {
      return newRecord(meta.getViewClassName());
   }

   /**
    * Encodes bytes as Base64 text, the same text that Base64.encode writes.
    * @param data the bytes
    * @return the Base64 text
    */
   public static String toBase64Text(byte[] data) throws IOException
   {
      return Util.toBase64Text(data);
   }

   /**
    * Decodes Base64 text. White space (line breaks in XML content) is skipped.
    * @param text the Base64 text
    * @return the decoded bytes
    * @throws IOException if the text is not valid Base64
    */
   public static byte[] fromBase64Text(String text) throws IOException
   {
      StringBuilder buf = new StringBuilder(text.length());
      for (int i = 0; i < text.length(); i++)
      {
         char c = text.charAt(i);
         if (!Character.isWhitespace(c))
            buf.append(c);
      }
      try
      {
         return java.util.Base64.getDecoder().decode(buf.toString());
      }
      catch (IllegalArgumentException e)
      {
         throw new IOException("Invalid BASE64 text: " + e.getMessage(), e);
      }
   }

   /**
    * Encodes bytes as hex text: two upper-case hex digits per byte.
    * @param data the bytes
    * @return the hex text
    */
   public static String toHexText(byte[] data)
   {
      char[] buf = new char[data.length * 2];
      for (int i = 0; i < data.length; i++)
      {
         buf[2 * i] = HEX_DIGITS[(data[i] >> 4) & 0x0F];
         buf[2 * i + 1] = HEX_DIGITS[data[i] & 0x0F];
      }
      return new String(buf);
   }

   /**
    * Decodes hex text, two hex digits (either case) per byte.
    * @param text the hex text
    * @return the decoded bytes
    * @throws IOException if the length is odd or a character is not a hex digit
    */
   public static byte[] fromHexText(String text) throws IOException
   {
      if (text.length() % 2 != 0)
         throw new IOException("Odd length of HEX text: " + text.length());
      byte[] data = new byte[text.length() / 2];
      for (int i = 0; i < data.length; i++)
      {
         int hi = Character.digit(text.charAt(2 * i), 16);
         int lo = Character.digit(text.charAt(2 * i + 1), 16);
         if (hi < 0 || lo < 0)
            throw new IOException("Invalid HEX text at position " + (2 * i) + ": " + text);
         data[i] = (byte) ((hi << 4) | lo);
      }
      return data;
   }

   /**
    * Converts a mixed-case name to upper case with an underscore between its words,
    * for example "CustomerOrder" to "CUSTOMER_ORDER" and "XMLParser" to "XML_PARSER".
    * A name already in upper case, like "MOD_PERSON", is returned unchanged.
    * @param name the name
    * @return the upper-case name
    */
   public static String toUpperCaseName(String name)
   {
      StringBuilder buf = new StringBuilder(name.length() + 8);
      for (int i = 0; i < name.length(); i++)
      {
         char c = name.charAt(i);
         if (i > 0 && Character.isUpperCase(c))
         {
            char prev = name.charAt(i - 1);
            boolean nextLower = i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1));
            if (Character.isLowerCase(prev) || Character.isDigit(prev) || (Character.isUpperCase(prev) && nextLower))
               buf.append('_');
         }
         buf.append(Character.toUpperCase(c));
      }
      return buf.toString();
   }
}
