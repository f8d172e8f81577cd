/*
 * Holds reflection-derived metadata for one attribute field of a record class: the Java field
 * name, a modeled name with its first character upper-cased, the declaring class name, the owning
 * record meta and the attribute meta. Only the term path can change after construction, through
 * setTermPath.
 */
package ifs.fnd.record;

import java.io.Serializable;
import java.lang.reflect.Field;

public class FndRecordFieldMeta implements Serializable
{
   private String               fieldName;
   private String               modeledName;
   private String               declaredIn;
   private String               termPath;
   private FndRecordMeta        container;
   private FndAttributeMeta     attributeMeta;

   FndRecordFieldMeta(Field field, FndRecordMeta recMeta, FndAttributeMeta attrMeta)
   {
      fieldName     = field.getName();
      // For example, a field named "orderNo" gets the modeled name "OrderNo"; the rest of the name
      // is kept as is.
      modeledName   = Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
      declaredIn    = field.getDeclaringClass().getName();
      container     = recMeta;
      attributeMeta = attrMeta;
   }

   public String getFieldName()
   {
      return fieldName;
   }
   
   public String getModeldName()
   {
      return modeledName;
   }

   public String getDeclaringClassName()
   {
      return declaredIn;
   }

   public FndRecordMeta getContainingRecordMeta()
   {
      return container;
   }

   public FndAttributeMeta getAttributeMeta() 
   {
      return attributeMeta;
   }
   
   public void setTermPath(String path)
   {
      termPath = path;
   }
   
   public String getTermPath()
   {
      return termPath;
   }
}
