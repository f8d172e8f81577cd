/*
 * Builds a comparable key for one record from a parsed order-by clause, so that sets of records
 * can be sorted. The constructor resolves each attribute path once. It turns text values into
 * collation keys and keeps other attributes as they are. compareTo then walks the subkeys in
 * clause order until one differs, and debug resolves the paths again to log the current values.
 */
package ifs.fnd.record;

import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.log.Logger;

import java.text.CollationKey;
import java.text.Collator;

/**
 * A sort key, needed for sorting a record set.
 */
public final class FndSortKey implements Comparable {

/**
    * Creates a sort key.
    */
   FndSortKey(FndAbstractRecord rec, FndSort.OrderBy orderBy, Collator collator) {
      // The record and clause are kept only for error messages and for debug; comparison uses the
      // subkeys alone.
      this.rec = rec;
      this.orderBy = orderBy;
      try {
	 String[][] path = orderBy.getAttributePaths();
	 subkeys = new Object[orderBy.getAttributeCount()];

	 for (int i = 0; i < subkeys.length; i++) {
	    // Throws IfsRuntimeException when a path segment is missing, and the catch below rewraps
	    // it with the clause text.
	    FndAttribute attr = FndSort.getAttribute(rec, path[i]);
	    // A null value becomes a null subkey, which compareTo places after every non-null value.
	    if (attr.isNull())
	       subkeys[i] = null;
	    else if (attr instanceof FndText)
	       subkeys[i] = collator.getCollationKey(((FndText) attr).getValue());
	    else
	       subkeys[i] = attr;
	 }
      }
      catch (Exception any) {
	 throw new IfsRuntimeException(any, "NEWSORTKEY:Invalid order by clause [&1] for record &2.&3",
				       orderBy.getText(), rec.getMeta().getPackage(), rec.getName());
      }
   }


   /**
    * Assumes obj was built from the same order-by clause, so subkeys at each position have
    * matching types and the arrays have equal length.
    */
   public int compareTo(Object obj) {
      FndSort.Direction[] direction = orderBy.getSortDirections();
      FndSortKey sortKey1 = this;
      FndSortKey sortKey2 = (FndSortKey) obj;
      int size = sortKey1.subkeys.length;
      int r;
      for (int i = 0; i < size; i++) {
	 try {
	    Object o1 = sortKey1.subkeys[i];
	    Object o2 = sortKey2.subkeys[i];
	    // Two null subkeys are equal; compare the next subkey
	    if (o1 == null && o2 == null)
	       continue;
	    // Nulls go last in both directions: this early return is not negated for descending order.
	    if (o1 == null)
	       return 1;
	    if (o2 == null)
	       return -1;
	    // Text attributes became CollationKeys in the constructor, so comparison follows the
	    // collator's language rules rather than plain character codes.
	    if (o1 instanceof CollationKey) {
	       CollationKey k1 = (CollationKey) o1;
	       CollationKey k2 = (CollationKey) o2;
	       // signum narrows the result to -1, 0 or 1, so negating it for DESCENDING cannot
	       // overflow, as negating Integer.MIN_VALUE would.
	       r = Integer.signum(k1.compareTo(k2));
	       if (r != 0)
		  return (direction[i] == FndSort.ASCENDING ? r : -r);

	    } else {
	       FndAttribute a1 = (FndAttribute) o1;
	       FndAttribute a2 = (FndAttribute) o2;
	       r = Integer.signum(a1.compareTo(a2));
	       if (r != 0)
		  return (direction[i] == FndSort.ASCENDING ? r : -r);
	    }
	 } catch (Exception any) {
	    // Position i, counted from zero, tells which order-by entry failed, for example 1 for B in
	    // "A,B DESC".
	    throw new IfsRuntimeException(any, "CMPSORTKEY:Sorting records of type &1.&2" +
					  " by [&3] failed on key attribute at position &4" +
					  " with error: &5",
					  rec.getMeta().getPackage(), rec.getName(), orderBy.getText(),
					  String.valueOf(i), any.toString());
	 }
      }
      // If all subkeys are equal, then the entire sort keys are equal (return 0).
      return 0;
   }


   /**
    * Debugging only. Logs the values of the key attributes.
    */
   public void debug(Logger log) {
      log.debug("FndSortKey for record &1", new Object[]{rec.toString()});
      String[][] paths = orderBy.getAttributePaths();
      int count = orderBy.getAttributeCount();
      FndAttribute attr;
      String path;
      for (int i = 0; i < count; i++) {
	 try {
	    attr = FndSort.getAttribute(rec, paths[i]);
	    path = FndSort.formatAttributePath(rec, attr, attr);
	    log.debug("   &1 = &2", new Object[]{path, (attr.isNull() ? "null" : attr.toString())});
	 }
	 catch (Exception any) {
	    throw new IfsRuntimeException(any, "DEBUGSORTKEY:FndSortKey.debug() for record of type &1.&2" +
					  " sorted by [&3] failed on key attribute at position &4",
					  rec.getMeta().getPackage(), rec.getName(), orderBy.getText(),
					  String.valueOf(i));
	 }
      }
   }


   // **********************************************************************************
   // private (fields and methods)
   // **********************************************************************************

   private Object[] subkeys;
   private FndAbstractRecord rec;
   private FndSort.OrderBy orderBy;

}
