package ifs.fnd.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stream, file and console helpers. Text is read as UTF-8.
 */
public final class IoUtil
{
   private static final int BUFFER_SIZE = 8192;

   private IoUtil()
   {
   }

   /**
    * Reads a whole text file.
    * @param fileName the name of the file
    * @return the contents of the file, decoded as UTF-8
    */
   public static String readFile(String fileName) throws IOException
   {
      return new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
   }

   /**
    * Copies everything from in to out. Neither stream is closed.
    */
   public static void copy(InputStream in, OutputStream out) throws IOException
   {
      byte[] buf = new byte[BUFFER_SIZE];
      int count;
      while ((count = in.read(buf)) != -1)
         out.write(buf, 0, count);
   }

   /**
    * Reads everything from a stream and decodes it as UTF-8. The stream is not closed.
    * @param in the stream to read; null gives null (as HttpURLConnection.getErrorStream may return)
    */
   public static String toString(InputStream in) throws IOException
   {
      if (in == null)
         return null;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      copy(in, out);
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
   }

   /**
    * Prints a line on the standard output.
    */
   public static void stdoutln(String line)
   {
      System.out.println(line);
   }

   /**
    * Prints a text on the standard output without ending the line.
    */
   public static void stdoutprn(String text)
   {
      System.out.print(text);
      System.out.flush();
   }
}
