/*
 * Defines a record view with a single array attribute, PACKAGES, which the constructor registers
 * with the base record, so that generic record operations such as assign and newInstance cover it.
 */
package ifs.fnd.sf.j2ee.meta;

import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndView;

public class ApplicationConfig extends FndView
{
   private static final FndRecordMeta viewMeta   = new FndRecordMeta("META_CACHE", "APPLICATION_CONFIG");
   private static final FndAttributeMeta   packagesMeta = new FndAttributeMeta(viewMeta, "PACKAGES");
   
   public final PkgArray packages = new PkgArray(packagesMeta); 
   
   public ApplicationConfig()
   {
      super(viewMeta);
      // The field is only part of the record once add registers it. This must happen after
      // super(viewMeta) has set up the record.
      add(packages);
   }

   @Override
   public FndAbstractRecord newInstance()
   {
      return new ApplicationConfig();
   }
   
   public void assign(ApplicationConfig source) throws SystemException
   {
      super.assign(source);
   }
}
