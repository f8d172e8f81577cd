package ifs.fnd.sf.j2ee;

import ifs.fnd.base.FndContext;
import ifs.fnd.sf.storage.FndTransaction;

import javax.ejb.Local;

/**
 * Test implementation bean: each method tells the transaction or context it runs in.
 */
@Local
public interface TxWorkerLocal extends FndImplementationLocal
{
   FndTransaction required();

   FndTransaction requiresNew();

   FndTransaction mandatory();

   FndTransaction supports();

   FndTransaction notSupported();

   FndTransaction unannotated();

   FndContext context();

   void markRollback();
}
