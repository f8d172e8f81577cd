/*
 * Contract for a field that supplies sort attributes and a direction.
 */
package ifs.fnd.record;

public interface FndSortField {
   FndAttribute.Iterator sortFieldIterator();

   FndSortField descending();

   FndSort.Direction getSortDirection();
}
