package ifs.fnd.sf.storage;

import ifs.fnd.base.IfsException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndBaseEntityView;
import ifs.fnd.record.FndEntityState;
import ifs.fnd.record.FndQueryRecord;

/**
 * Interface for entity handlers.
 * A handler must implement this interface,
 * or extend the ifs.fnd.sf.storage.FndPlsqlStorage or ifs.fnd.sf.storage.FndJdbcStorage default implementations.
 */
public interface FndStorage
{
   /**
    * Fetches multiple entities.
    *
    * @param keyList The keys of the entities to be fetched.
    * @param values The fetched entities.
    */
   void bulkGet(FndAbstractArray keyList, FndAbstractArray values) throws IfsException;
   
   /**
    * Saves multiple entities.
    * 
    * @param entities AbstractArray with entites to save. 
    * @return the saved entities.
    */
   FndAbstractArray bulkSave(FndAbstractArray entities) throws IfsException;

   /**
    * Same as above, but with Entity State as a parameter.
    * 
    * @param entities AbstractArray with entites to save. 
    * @param state FndEntityState.
    * @return the saved entities.
    */
   FndAbstractArray bulkSave(FndAbstractArray entities, FndEntityState.Enum state) throws IfsException;
   
   /**
    * Saves an entity in batch.
    *
    * @param oldEntity The root entity object.
    * @param newEntity The new entity.
    * @param state The entity state.
    */
   void batchSave(FndBaseEntityView oldEntity, FndBaseEntityView newEntity, FndEntityState.Enum state) throws IfsException;

   /**
    * Tests if the contents of the entity exist in the database.
    *
    * @param entity The entity to be tested for existence.
    * 
    * @return <i>true</i> if the entity exists in the back-end, <i>false</i> if not.
    */
   boolean exist(FndBaseEntityView entity) throws IfsException;

   /**
    * Fetches the data of the entity.
    *
    * @param entity - The entity to be fetched.
    *
    * @return a reference to the fetched entity.
    */
   FndBaseEntityView get(FndBaseEntityView entity) throws IfsException;

   /**
    * Fetches multiple entities based on a query. The query conditions are defined by
    * setting up the FndQueryRecord.
    *
    * @param queryRecord A record containing the query specifications.
    * @param result Array receiving all records that match specifications in <code>queryRecord</code>.
    */
   void query(FndQueryRecord queryRecord, FndAbstractArray result) throws IfsException;

   /**
    * Saves an entity.
    *
    * @param entity The entity to be saved.
    */
   void save(FndBaseEntityView entity) throws IfsException;
   
   /**
    * Same as above, but with Entity State as a parameter.
    * 
    * @param entity The entity to save.
    * @param state The entity state controlling what action is executed.
    */
   void save(FndBaseEntityView entity, FndEntityState.Enum state) throws IfsException;

   /**
    * Populates default attribute values of the entity.
    *
    * @param entity The entity for which defaults will be populated.
    */
   void getDefaults(FndBaseEntityView entity) throws IfsException;

   /**
    * Fetches an entity's data.
    *
    * @param entity The entity for which data will be populated.
    *
    * @return a reference to the populated entity.
    */
   FndBaseEntityView populate(FndBaseEntityView entity) throws IfsException;

   /**
    * Imports the data in this entity to the back-end.
    *
    * @param entity The entity to be imported.
    */
   void importEntity(FndBaseEntityView entity) throws IfsException;
}
