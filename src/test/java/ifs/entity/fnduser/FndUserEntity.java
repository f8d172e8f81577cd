package ifs.entity.fnduser;

import ifs.fnd.entities.fnduser.FndUser;
import ifs.fnd.record.FndRecordMeta;

/**
 * The application's entity class of FndUser, which FndFilterEnabledEntities finds by the entity
 * name of a permission set filter (FndUser).
 */
public class FndUserEntity {
   public static final FndRecordMeta viewMeta = FndUser.viewMeta;
}
