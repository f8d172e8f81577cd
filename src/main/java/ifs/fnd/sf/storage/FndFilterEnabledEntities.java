package ifs.fnd.sf.storage;

import ifs.fnd.record.FndRecordMeta;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Maps from an entity name to the RecordMeta of the entity view.
 */
public final class FndFilterEnabledEntities
{
   private final HashMap<String,FndRecordMeta> mappings;
   
   public FndFilterEnabledEntities() {
      this.mappings = new HashMap<String,FndRecordMeta>(4);
   }
   
   /**
    * Adds the given RecordMeta to the map, unless its entity is already mapped.
    * @param meta the entity RecordMeta for the view.
    */
   public void addEntry(FndRecordMeta meta)
   {
      String entityName = meta.getEntity();
      // The first mapping for an entity is kept; later ones are ignored.
      if (!mappings.containsKey(entityName))
      {
         mappings.put(entityName, meta);
      }
   }
   
   /**
    * Reflectively gets the static field <code>viewMeta</code> on the entity class for the given
    * entity name. The map will be filled with the mapping for future lookups. 
    * 
    * @param entityName the name of the entity.
    * @return the RecordMeta instance.
    */
   public FndRecordMeta getEntry(String entityName) throws ClassNotFoundException,
      NoSuchFieldException, SecurityException, IllegalArgumentException,
      IllegalAccessException
   {
      FndRecordMeta meta = mappings.get(entityName);
      // Results are stored under meta.getEntity(). A later lookup hits the map only when that
      // equals entityName; otherwise reflection runs again.
      if (meta == null)
      {
         // the entity class is ifs.entity.<entity name in lower case>.<entity name>Entity
         String entityClassName = "ifs.entity." + entityName.toLowerCase() + "." + entityName + "Entity"; 
         // For example, entity "Foo" gives ifs.entity.foo.FooEntity. Calling get(null) requires
         // viewMeta to be a public static field.
         Class<?> entityClass = Class.forName(entityClassName);
         Field viewMetaField = entityClass.getField("viewMeta");
         meta = (FndRecordMeta)(viewMetaField.get(null)); 
         addEntry(meta);
      }
      return meta;
   }
}
