/*
 * Loads a record for an identifier on a cache miss; null means none.
 */
package ifs.fnd.sf.cache;

import ifs.fnd.base.IfsException;
import ifs.fnd.record.FndAbstractRecord;

public interface FndRecordCacheItemFactory
{
   public FndAbstractRecord getRecord(String pIdentifier) throws IfsException;
}
