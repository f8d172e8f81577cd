package ifs.fnd.service;

import ifs.fnd.util.SimpleStack;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

/**
 * Generic collection factories and other small helpers.
 */
public final class Util
{
   private Util()
   {
   }

   public static <T> ArrayList<T> newArrayList()
   {
      return new ArrayList<>();
   }

   public static <T> ArrayList<T> newArrayList(int initialCapacity)
   {
      return new ArrayList<>(initialCapacity);
   }

   public static <K,V> HashMap<K,V> newHashMap()
   {
      return new HashMap<>();
   }

   public static <K,V> HashMap<K,V> newHashMap(int initialCapacity)
   {
      return new HashMap<>(initialCapacity);
   }

   public static <T> HashSet<T> newHashSet()
   {
      return new HashSet<>();
   }

   public static <K,V> TreeMap<K,V> newTreeMap()
   {
      return new TreeMap<>();
   }

   public static <T> SimpleStack<T> newSimpleStack()
   {
      return new SimpleStack<>();
   }

   /**
    * Returns the stack trace of t as printed by printStackTrace.
    */
   public static String getStackTrace(Throwable t)
   {
      StringWriter out = new StringWriter();
      PrintWriter pw = new PrintWriter(out);
      t.printStackTrace(pw);
      pw.flush();
      return out.toString();
   }

   /**
    * Returns the Base64 text (standard alphabet, padded, no line breaks) of the bytes.
    */
   public static String toBase64Text(byte[] data)
   {
      return new String(Base64.getEncoder().encode(data), StandardCharsets.US_ASCII);
   }

   /**
    * Makes sure the class has been initialized, so that its static initializer has run.
    */
   public static void initClass(Class<?> cls)
   {
      try
      {
         Class.forName(cls.getName(), true, cls.getClassLoader());
      }
      catch (ClassNotFoundException e)
      {
         // Cannot happen: the class is already loaded by that loader.
         throw new IllegalStateException(e);
      }
   }
}
