/*
 * Loads the record array for an identifier on a cache miss.
 */
package ifs.fnd.sf.cache;

import ifs.fnd.base.IfsException;
import ifs.fnd.record.FndAbstractArray;

public interface FndRecordArrayCacheItemFactory
{
   public FndAbstractArray getRecordArray(String pIdentifier) throws IfsException;
}
