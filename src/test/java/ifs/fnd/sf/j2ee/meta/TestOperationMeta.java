package ifs.fnd.sf.j2ee.meta;

import ifs.fnd.record.FndRecordMeta;

/**
 * Builds the meta data of one operation of a test's handler, outside the application's meta data,
 * the way FndJ2eeMetaCache does: the operation takes and returns a parameter list view.
 */
public final class TestOperationMeta
{
   private TestOperationMeta()
   {
   }

   public static FndOperationMeta withParameterList(String handler, String operation, FndRecordMeta parameterList)
   {
      FndPackageMeta pkg = new FndApplicationMeta("test").getOrCreatePackage("test", "test");
      FndOperationMeta op = new FndOperationMeta(new FndHandlerMeta(pkg, handler), operation, null, null, null, parameterList);
      op.freeze();
      return op;
   }
}
