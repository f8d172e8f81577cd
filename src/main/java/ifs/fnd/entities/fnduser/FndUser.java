/*
 * Record type for rows of the FND_USER view: a user's identity, description, database user,
 * directory ID and active flag, plus a primary-key reference built on identity. Constructing a
 * record creates its attributes from the metadata in the nested Meta class and registers them with
 * the record. newInstance returns a new empty record of the same class.
 */
package ifs.fnd.entities.fnduser;

import ifs.fnd.base.IfsException;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndBoolean;
import ifs.fnd.record.FndBooleanString;
import ifs.fnd.record.FndCompoundReference;
import ifs.fnd.record.FndCompoundReferenceMeta;
import ifs.fnd.record.FndLUEntityView;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndText;

public class FndUser extends FndLUEntityView {
   public static final FndRecordMeta viewMeta =
         new FndRecordMeta("FNDEXT", "FND_USER", "FND_USER", "FND_USER", "Fnd_User","FND_USER_API");

   public final FndText identity = new FndText(Meta.identity);
   public final FndText description = new FndText(Meta.description);
   public final FndText oracleUser = new FndText(Meta.oracleUser);
   public final FndText directoryId = new FndText(Meta.directoryId);
   /**
    * The flag is held as the strings TRUE and FALSE, while the field exposes it as a boolean
    * attribute.
    */
   public final FndBoolean active = new FndBooleanString(Meta.active, "TRUE", "FALSE");
   /**
    * Declared after identity, so the field it wraps is already set when this initializer runs. The
    * key holds that same identity object, not a separate one.
    */
   public final Reference primaryKey = new Reference(Meta.primaryKey, identity);

   public FndUser() {
      super(viewMeta);
      // Registering each attribute makes it part of the record; primaryKey is added last, after
      // the identity it is built on.
      add(identity);
      add(description);
      add(oracleUser);
      add(directoryId);
      add(active);
      add(primaryKey);
   }

   @Override
   public FndAbstractRecord newInstance() {
      return new FndUser();
   }

   public static class Reference extends FndCompoundReference {
      public Reference(FndCompoundReferenceMeta ref, FndText identity) {
         super(ref);
         add(identity);
      }

      public void assign(Reference ref) throws IfsException {
        protectedAssign(ref);
      }
   }

   public static class Meta {
      private static final FndAttributeMeta identity = new FndAttributeMeta(viewMeta, "IDENTITY", "IDENTITY", 40, 120);
      private static final FndAttributeMeta description = new FndAttributeMeta(viewMeta, "DESCRIPTION", "DESCRIPTION", 40, 4000);
      private static final FndAttributeMeta oracleUser = new FndAttributeMeta(viewMeta, "ORACLE_USER", "ORACLE_USER", 40, 120);
      /**
       * Unlike the other attributes, whose two names match, the directory ID carries the differing
       * second name WEB_USER.
       */
      private static final FndAttributeMeta directoryId = new FndAttributeMeta(viewMeta, "DIRECTORY_ID", "WEB_USER", 40, 4000);
      public static final FndAttributeMeta active = new FndAttributeMeta(viewMeta, "ACTIVE", "ACTIVE", 40);

      /**
       * The key consists of the identity attribute alone.
       */
      public static final FndCompoundReferenceMeta primaryKey =
            new FndCompoundReferenceMeta(viewMeta, "Fnd_User_Key",
                  new FndAttributeMeta[] { identity }, viewMeta, true);

   }
}
