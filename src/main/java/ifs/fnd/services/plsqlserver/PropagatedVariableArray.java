/*
 * A typed list of PropagatedVariable records, serving as the propagatedVariables attribute of
 * Command. Its public methods delegate to FndAbstractArray's internal operations and cast returned
 * records to PropagatedVariable. The protected newRecord overloads let the base class create
 * elements, either empty or read from a token stream. newAttribute lets it obtain another array of
 * this type for a different attribute meta.
 */
package ifs.fnd.services.plsqlserver;

import ifs.fnd.base.ParseException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.serialization.FndTokenReader;

public class PropagatedVariableArray extends FndAbstractArray
{
   public PropagatedVariableArray()
   {
   }

   public PropagatedVariableArray(FndAttributeMeta meta)
   {
      super(meta);
   }

   public boolean add(PropagatedVariable propagatedVariable)
   {
      return internalAdd(propagatedVariable);
   }

   public void add(int index, PropagatedVariable propagatedVariable)
   {
      internalAdd(index, propagatedVariable);
   }

   public boolean contains(PropagatedVariable propagatedVariable)
   {
      return internalContains(propagatedVariable);
   }

   public PropagatedVariable firstElement()
   {
      // The cast throws ClassCastException if the base class holds a record that is not a
      // PropagatedVariable. The typed add and set methods here accept only that type.
      return (PropagatedVariable) internalFirstElement();
   }

   public PropagatedVariable get(int index)
   {
      return (PropagatedVariable) internalGet(index);
   }

   public int indexOf(PropagatedVariable propagatedVariable)
   {
      return internalIndexOf(propagatedVariable);
   }

   public PropagatedVariable lastElement()
   {
      return (PropagatedVariable) internalLastElement();
   }

   public int lastIndexOf(PropagatedVariable propagatedVariable)
   {
      return internalLastIndexOf(propagatedVariable);
   }

   public PropagatedVariable remove(int index)
   {
      return (PropagatedVariable) internalRemove(index);
   }

   public PropagatedVariable set(int index, PropagatedVariable propagatedVariable)
   {
      return (PropagatedVariable) internalSet(index, propagatedVariable);
   }

   public FndAbstractRecord newRecord()
   {
      return PropagatedVariable.newRecord();
   }

   protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
   {
      PropagatedVariable propagatedVariable = PropagatedVariable.newRecord();
      // The record is constructed before parsing, so its four registered attributes are ready to
      // receive values. A ParseException reaches the caller and no element is returned.
      propagatedVariable.parse(stream);
      return propagatedVariable;
   }

   protected FndAttribute newAttribute(FndAttributeMeta meta)
   {
      // Creates an empty array for the given meta instead of copying this one's elements.
      return new PropagatedVariableArray(meta);
   }
}
