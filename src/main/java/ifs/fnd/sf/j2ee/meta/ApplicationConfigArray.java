/*
 * Typed array attribute whose elements are ApplicationConfig records. Each public accessor hands
 * off to the matching internal* method of FndAbstractArray and casts the result back to
 * ApplicationConfig. The overridden factories let the base array create empty or parsed elements
 * and copies of the attribute itself.
 */
package ifs.fnd.sf.j2ee.meta;

import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.serialization.FndTokenReader;

class ApplicationConfigArray extends FndAbstractArray
{
   public ApplicationConfigArray()
   {
   }

   public ApplicationConfigArray(FndAttributeMeta meta)
   {
      super(meta);
   }

   public boolean add(ApplicationConfig value)
   {
      return internalAdd(value);
   }

   public void add(int index, ApplicationConfig value)
   {
      internalAdd(index, value);
   }

   public void assign(ApplicationConfigArray source) throws SystemException
   {
      assign(source, true);
   }

   public boolean contains(ApplicationConfig value)
   {
      return internalContains(value);
   }

   public ApplicationConfig firstElement()
   {
      // The casts here and below rely on the elements being ApplicationConfig records. The typed
      // add and set methods and both newRecord factories supply only such records.
      return (ApplicationConfig)internalFirstElement();
   }

   public ApplicationConfig get(int index)
   {
      return (ApplicationConfig)internalGet(index);
   }

   public int indexOf(ApplicationConfig value)
   {
      return internalIndexOf(value);
   }

   public ApplicationConfig lastElement()
   {
      return (ApplicationConfig)internalLastElement();
   }

   public int lastIndexOf(ApplicationConfig value)
   {
      return internalLastIndexOf(value);
   }

   public ApplicationConfig remove(int index)
   {
      return (ApplicationConfig)internalRemove(index);
   }

   public ApplicationConfig set(int index, ApplicationConfig value)
   {
      return (ApplicationConfig)internalSet(index, value);
   }

   @Override
   public FndAbstractRecord newRecord()
   {
      return new ApplicationConfig();
   }

   @Override
   protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
   {
      ApplicationConfig value = new ApplicationConfig();
      value.parse(stream);
      return value;
   }

   @Override
   protected FndAttribute newAttribute(FndAttributeMeta meta)
   {
      return new ApplicationConfigArray(meta);
   }
}
