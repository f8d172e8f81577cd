/*
 * Local view of TxProbe: each method returns what the bean saw of transactions, rollback state or
 * implementation-bean lookup, or makes a save with no transaction.
 */
package ifs.fnd.sf.j2ee;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsException;

import java.util.Map;

import javax.ejb.Local;

/**
 * Test activity bean that calls the implementation bean TxWorker.
 */
@Local
public interface TxProbeLocal extends FndActivityLocal
{
   Map<String, Object> nested(FndContext ctx);

   boolean[] rollbackThroughImplementationBean(FndContext ctx) throws IfsException;

   String missingImplementationBean(FndContext ctx);

   void saveWithoutTransaction(FndContext ctx) throws IfsException;
}
