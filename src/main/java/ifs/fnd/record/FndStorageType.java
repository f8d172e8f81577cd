/*
 * Each constant adds itself to a shared list when it is constructed, so getStorageTypes lists
 * every declared type.
 */
package ifs.fnd.record;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents all storage types available.
 */
@SuppressWarnings("serial")
public final class FndStorageType implements Serializable
{

   /**
    * Must stay above the constants, because static fields initialize in order and the constructor
    * adds to this list.
    */
   private static List<FndStorageType> types = new ArrayList<>();
   private String type;

   private FndStorageType(String type)
   {
      this.type = type;
      types.add(this);
   }

   @Override
   public String toString()
   {
      return type;
   }

   public static List getStorageTypes()
   {
      return types;
   }

   public static final FndStorageType STANDARD_STORAGE = new FndStorageType("STANDARD_STORAGE");
}
