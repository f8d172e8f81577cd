/*
 * A typed list of PlsqlInvocation records built on FndAbstractArray. Each accessor passes its
 * arguments to the base class's internal method and casts any record that comes back to
 * PlsqlInvocation. Through newRecord, the base class can create an empty PlsqlInvocation or parse
 * one from a token stream. Through newAttribute, it can obtain another empty array of this type
 * for a given meta.
 */
package ifs.fnd.services.plsqlserver;

import ifs.fnd.base.ParseException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.serialization.FndTokenReader;

public class PlsqlInvocationArray extends FndAbstractArray
{
   public PlsqlInvocationArray()
   {
   }

   public PlsqlInvocationArray(FndAttributeMeta meta)
   {
      super(meta);
   }

   public boolean add(PlsqlInvocation plsqlInvocation)
   {
      return internalAdd(plsqlInvocation);
   }

   public void add(int index, PlsqlInvocation plsqlInvocation)
   {
      internalAdd(index, plsqlInvocation);
   }

   public boolean contains(PlsqlInvocation plsqlInvocation)
   {
      return internalContains(plsqlInvocation);
   }

   public PlsqlInvocation firstElement()
   {
      // The cast throws ClassCastException if a record of another type is stored. The typed add
      // and set methods here only accept PlsqlInvocation.
      return (PlsqlInvocation) internalFirstElement();
   }

   public PlsqlInvocation get(int index)
   {
      return (PlsqlInvocation) internalGet(index);
   }

   public int indexOf(PlsqlInvocation plsqlInvocation)
   {
      return internalIndexOf(plsqlInvocation);
   }

   public PlsqlInvocation lastElement()
   {
      return (PlsqlInvocation) internalLastElement();
   }

   public int lastIndexOf(PlsqlInvocation plsqlInvocation)
   {
      return internalLastIndexOf(plsqlInvocation);
   }

   public PlsqlInvocation remove(int index)
   {
      return (PlsqlInvocation) internalRemove(index);
   }

   public PlsqlInvocation set(int index, PlsqlInvocation plsqlInvocation)
   {
      return (PlsqlInvocation) internalSet(index, plsqlInvocation);
   }

   public FndAbstractRecord newRecord()
   {
      return PlsqlInvocation.newRecord();
   }

   protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
   {
      PlsqlInvocation plsqlInvocation = PlsqlInvocation.newRecord();
      // parse reads into the empty record created just above, so its nested commands array is
      // filled as part of the same call. A ParseException propagates unchanged.
      plsqlInvocation.parse(stream);
      return plsqlInvocation;
   }

   protected FndAttribute newAttribute(FndAttributeMeta meta)
   {
      // The new array is bound to the supplied meta and starts empty; this array's elements are
      // not copied.
      return new PlsqlInvocationArray(meta);
   }
}
