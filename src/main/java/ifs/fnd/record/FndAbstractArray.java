package ifs.fnd.record;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.base.ParseException;
import ifs.fnd.base.SystemException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.serialization.FndAttributeXmlFormatter;
import ifs.fnd.record.serialization.FndRecordArraySerialization;
import ifs.fnd.record.serialization.FndRecordFormat;
import ifs.fnd.record.serialization.FndTokenReader;
import ifs.fnd.record.serialization.FndTokenWriter;
import ifs.fnd.record.serialization.FndXmlElementAttributeList;
import ifs.fnd.record.serialization.FndXmlSerializer;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Wrapper class for an array of {@link FndAbstractRecord}.
 */
public abstract class FndAbstractArray
    extends FndCompoundAttribute
    implements FndRecordArraySerialization, Cloneable
{
  /**
   * The element list. assign and load may replace it with a list that another array or the caller
   * still holds. Release-memory formatting sets it to null, after which the array must not be used
   * again.
   */
  private List<FndAbstractRecord> records = new ArrayList<FndAbstractRecord>();
  /**
   * Optional prototype. When set, newRecord creates elements of its class; otherwise it creates
   * plain FndRecord elements.
   */
  private FndAbstractRecord templateRecord = null;

  /**
   * Constructs a default FndAbstractArray
   */
  public FndAbstractArray()
  {
    super(FndAttributeType.ARRAY);
  }

  /**
   * Constructs a FndAbstractArray with the specified name
   *
   * @param name
   */
  public FndAbstractArray(String name)
  {
    super(FndAttributeType.ARRAY, name);
  }

  /**
   * Constuct a FndAbstractArray with the specified meta information.
   *
   * @param meta
   *          Meta information about the specified attribute.
   *
   * @see FndAttributeMeta
   */
  public FndAbstractArray(FndAttributeMeta meta)
  {
    super(meta);
    setType(FndAttributeType.ARRAY);
  }

  /**
   * Constuct a FndAbstractArray with the specified meta information.
   *
   * @param meta
   *          Meta information about the specified attribute.
   * @param parentKeyInParent
   *          Reference to the corresponding key in the parent.
   *
   * @see FndAttributeMeta
   */
  public FndAbstractArray(FndAttributeMeta meta, FndCompoundReference parentKeyInParent)
  {
    super(meta, parentKeyInParent, FndAttributeType.ARRAY);
  }

  /**
   * Assign an example record to this array.
   *
   */
  public final void setTemplateRecord(FndAbstractRecord record)
  {
    templateRecord = record;
  }

  /**
   * Return the template record.
   *
   */
  public final FndAbstractRecord getTemplateRecord()
  {
    return templateRecord;
  }

  /**
   * Set this FndAbstractArray to null.
   */
  @Override
  public final void setNull()
  {
    // Elements are disconnected before the list is cleared, because afterwards they can no longer
    // be reached to detach them.
    disconnectElementsFromContainer();
    records.clear();
    internalSetValue(null);
  }

  /**
   * Set this FndAbstractArray to non existent.
   */
  @Override
  public final void setNonExistent()
  {
    disconnectElementsFromContainer();
    records.clear();
    unset();
    super.setNonExistent();
  }

  /**
   * Determines if this FndAbstractArray is null.
   *
   * @return True if null.
   */
  @Override
  public final boolean isNull()
  {
    // Emptiness is the only test, so an existent array with no elements reports null. XML
    // formatting then writes it with xsi:nil.
    return records.size() < 1;
  }

  /**
   * Determines if this FndAbstractArray is a vector.
   *
   * @return Always true.
   */
  @Override
  public final boolean isVector()
  {
    return true;
  }

  /**
   * Reset this FndAbstractArray and all the set flags
   */
  @Override
  public final void clear()
  {
    records.clear();
    super.clear();
  }

  /**
   * Append the specified FndAbstractRecord to this array.
   *
   * @param rec
   *          FndAbstractRecord that needs to be appended to this array.
   *
   * @return True if the specified record is added to this array.
   */
  protected final boolean internalAdd(FndAbstractRecord rec)
  {
    return internalAdd(rec, true);
  }

  /**
   * Append the specified FndAbstractRecord to this array.
   *
   * @param rec
   *          FndAbstractRecord that needs to be appended to this array.
   * @param setDirty
   *          Set the dirty flag on this array.
   *
   * @return True if the specified record is added to this array.
   */
  protected final boolean internalAdd(FndAbstractRecord rec, boolean setDirty)
  {
    // Always returns true. The same record may be added twice, since the list does not check for
    // duplicates. Adding marks the array existent and set even when dirty marking is skipped.
    connectElement(rec);
    records.add(rec);
    if (setDirty)
      setDirty();
    setExistent();
    set();
    return true;
  }

  /**
   * Insert the specified element at the specified position in this array.
   *
   * @param i
   *          Index at which the specified element is inserted
   * @param rec
   *          Element to be inserted
   */
  protected final void internalAdd(int i, FndAbstractRecord rec)
  {
    // Valid positions are 0 through size(). An out-of-range index throws from the list before the
    // record is connected.
    records.add(i, rec);
    connectElement(rec);
    setDirty();
    setExistent();
    set();
  }

  /**
   * Append all of the elements in the specified array to the end of this array
   *
   * @param arr
   *          Source array
   */
  protected final void internalAdd(FndAbstractArray arr)
  {
    // Source records are added as the same objects, not copies, and each one marks this array
    // dirty.
    for (int i = 0; i < arr.size(); i++)
      internalAdd(arr.internalGet(i));
  }

  /**
   * Determines if this array contains the specified object.
   *
   * @param rec
   *          The object to search for in the array.
   *
   * @return True if the specified object exist in this array.
   */
  protected final boolean internalContains(FndAbstractRecord rec)
  {
    return records.contains(rec);
  }

  /**
   * Determine if this FndAbstractArray is equal to the specified FndRecord.
   * <p>
   * Since comparing an array with an element makes no sense then this
   * function always throws a runtime exception.
   *
   * @param rec
   *          The FndAbstractArray to compare to.
   */
  protected final boolean internalEquals(FndAbstractRecord rec)
  {
    throw new RuntimeException("Can not compare array with an element!");
  }

  /**
   * Returns a hash code value for this FndAbstractArray.
   *
   * @return A hash code value for this object.
   */
  @Override
  public final int hashCode()
  {
    // The hash follows the current contents, so it changes on every add, remove or replace.
    return records.hashCode();
  }

  /**
   * Return the first element from this array.
   *
   * @return The first element
   */
  protected final FndAbstractRecord internalFirstElement()
  {
    // Throws IndexOutOfBoundsException on an empty array; unlike internalGet, the error is not
    // wrapped.
    return records.get(0);
  }

  /**
   * Returns the element at the specified position in this array.
   *
   * @param i
   *          Index of element to return
   *
   * @return The element at the specified position in this array
   */
  protected final FndAbstractRecord internalGet(int i)
  {
    try
    {
      return records.get(i);
    }
    catch (IndexOutOfBoundsException e)
    {
      // &2 receives the size, so index 5 in a three-element array reports "out of range 0 .. 3".
      throw new IfsRuntimeException(e, "ARRAYINDEX: Index &1 out of range 0 .. &2 in array &3", String.valueOf(i), String.valueOf(records.size()), getPath());
    }
  }

  /**
   * Return the position of the specified element in this array.
   *
   * @param rec
   *          The record to retrieve the position of.
   *
   * @return Return the position of the specified element in this array.
   */
  protected final int internalIndexOf(FndAbstractRecord rec)
  {
    return records.indexOf(rec);
  }

  /**
   * Return the last element from this array.
   *
   * @return The last element.
   */
  protected final FndAbstractRecord internalLastElement()
  {
    // An empty array gives index -1 and an IndexOutOfBoundsException.
    return records.get(records.size() - 1);
  }

  /**
   * Returns the index in this array of the last occurrence of the specified
   * element, or -1 if this array does not contain this element.
   *
   * @param rec
   *          Element to search for
   *
   * @return Index of the last occurrence of the specified element in this array,
   *         or -1 if this array does not contain this element
   */
  protected final int internalLastIndexOf(FndAbstractRecord rec)
  {
    return records.lastIndexOf(rec);
  }

  /**
   * Removes the element at the specified position in this array.
   *
   * @param i
   *          Index of element to remove
   *
   * @return Element removed from this array
   */
  protected final FndAbstractRecord internalRemove(int i)
  {
    FndAbstractRecord r = records.remove(i);
    disconnectElement(r);
    return r;
  }

  /**
   * Replaces the element at the specified position in this array with the
   * specified element.
   *
   * @param i
   *          Index of element to replace
   * @param rec
   *          Element to be stored at the specified position
   *
   * @return Element previously at the specified position in this array
   */
  protected final FndAbstractRecord internalSet(int i, FndAbstractRecord rec)
  {
    connectElement(rec);
    setDirty();
    set();
    return records.set(i, rec);
  }

  /**
   * Set this FndAbstractArray to non existent and remove all existing elements
   * from the array.
   */
  public final void reset()
  {
    // A fresh list is created instead of clearing the old one, so a list shared with another array
    // through assign or load is not emptied for its other holder.
    disconnectElementsFromContainer();
    records = new ArrayList<FndAbstractRecord>();
    setNonExistent();
    unset();
  }

  /**
   * Internal function to access the internal array structure.
   *
   * @return The internal list of records.
   */
  protected final List<FndAbstractRecord> getInternalRecords()
  {
    // Returns the live list, not a copy. Changes made through it skip connecting, dirty marking
    // and the existent flag.
    return records;
  }

  /**
   * Load this array from a list.
   *
   * @param records
   *          A List of FndAbstractRecord's to load from.
   */
  protected final void load(List<FndAbstractRecord> records)
  {
    disconnectElementsFromContainer();
    // The caller's list is taken over as is. With a null or empty list the existent, query and set
    // flags stay unchanged, and a null list leaves this array without a list.
    this.records = records;
    if (records != null && records.size() > 0)
    {
      for (int i = 0; i < records.size(); i++)
        connectElement(internalGet(i));
      setExistent();
      setQuery(false);
      set();
    }
  }

  /**
   * Return the number of FndAbstractRecord's in this array.
   *
   * @return The number records.
   */
  public final int size()
  {
    return records.size();
  }

  /**
   * Returns length of array
   */
  @Override
  public final int getLength()
  {
    return size();
  }

  /**
   * Format the FndAbstractRecord's that is stored in this array to
   * FndTokenWriter using the *buf notation.
   *
   * @param stream
   *          The FndTokenWriter to write to.
   *
   * @see FndRecordFormat
   */
  @Override
  protected final void formatValue(FndTokenWriter stream, boolean releaseMemory) throws ParseException
  {
    // Opening and closing delimiters bracket the elements. parseBuffer reads up to the closing
    // one, and serializedValueSize counts both as two characters.
    stream.write((char)0x1b);
    for (int i = 0; i < records.size(); i++)
    {
      FndAbstractRecord r = records.get(i);
      r.formatItem(stream);
      // Each slot is nulled right after it is written, so formatted records can be collected
      // during a long write. Afterwards the list and template are dropped and the array holds
      // nothing.
      if (releaseMemory)
        records.set(i, null);
    }
    stream.write((char)0x1a);
    if (releaseMemory)
    {
      records = null;
      templateRecord = null;
    }
  }

  /**
   * Calculate the buffer size of the value part for this attribute.
   */
  @Override
  int serializedValueSize(FndAbstractRecord.ChangedValueMode changedValueMode)
  {
    // Example: two elements with item sizes 10 and 15 give 2 + 10 + 15 = 27.
    int size = 2; // length of <1b> and <1a>
    int count = this.size();
    for (int i = 0; i < count; i++)
    {
      FndAbstractRecord elem = this.internalGet(i);
      size += elem.serializedItemSize(changedValueMode);
    }
    return size;
  }

  /**
   * Calculate the serialized buffer size of this array.
   *
   * @return Size of the serialized buffer.
   */
  public final int serializedSize()
  {
    FndAbstractRecord parent = getParentRecord();
    FndContext ctx = FndContext.getCurrentContext();
    // The changed-value mode depends on the parent record and the current context, so the same
    // array can size differently in different contexts.
    return super.serializedSize(FndAbstractRecord.getChangedValueMode(parent, ctx));
  }

  /**
   * Sort the array in the specified order.
   *
   * @param orderBy
   *          SQL like order by expression (orderByClause)
   */
  public final void sort(String orderBy)
  {
    // Nothing to sort. Returning here also skips parsing orderBy and the collator lookup.
    if (records.isEmpty())
      return;

    Logger log = LogMgr.getFrameworkLogger();
    if (log.debug)
      log.debug("FndAbstractArray.sort(\"&1\")", new Object[] { orderBy });

    FndSort.OrderBy parsedOrderBy = FndSort.parseOrderByClause(orderBy);

    Collator collator = FndSort.getCollator(FndContext.getCurrentLanguage());
    // TERTIARY strength makes case and accent differences count when text values are compared.
    collator.setStrength(Collator.TERTIARY);
    // Keys are stored on the records before sorting and removed afterwards, so each key is built
    // once per record rather than once per comparison.
    for (int i = 0; i < records.size(); i++)
    {
      FndAbstractRecord r = records.get(i);
      FndSortKey key = new FndSortKey(r, parsedOrderBy, collator);
      r.setSortKey(key);
    }

    FndRecordComparator comparator = new FndRecordComparator();
    // Collections.sort is stable, so records with equal keys keep their previous relative order.
    Collections.sort(records, comparator);

    // log and clear sort keys
    for (int i = 0; i < records.size(); i++)
    {
      FndAbstractRecord r = records.get(i);
      if (log.debug)
        r.getSortKey().debug(log);
      // Keys are dropped so they do not stay attached to the records after this call.
      r.setSortKey(null);
    }
  }

  /**
   * Sort the array in the order as defined by the specified FndSortField's.
   * <p>
   * <code>
   * array.sort(new FndSortField(orderView.DateOrdered), new FndSortField(orderView.Created, true));
   * </code>
   *
   * @param fields
   *          List of fields to order by.
   *
   * @throws SystemException
   */
  public final void sort(FndSortField... fields) throws SystemException
  {
    // Needed before internalGet(0), which throws on an empty array.
    if (records.isEmpty())
      return;

    // Fields are resolved against the first record only, so all elements are expected to share its
    // shape.
    String orderByStr = FndSort.formatOrderByClause(internalGet(0), fields);
    sort(orderByStr);
  }

  /**
   * Sort array elements according to the specified attribute. The attribute
   * parameter is an attribute that will not be a part of the contents of the
   * array. The attribute type has to match the element types in the array.
   * Elements will be added to the array in a compare order, so that the least
   * value elements are first.
   *
   * @param attr
   *          External attribute
   */
  public final void sortOnAttribute(FndAttribute attr)
  {
    sortOnAttribute(attr.getName());
  }

  /**
   * Sort array elements according to the specified attribute. The name parameter
   * is the name of an attribute that will not be a part of the contents of the
   * array. The attribute type has to match the element types in the array.
   * Elements will be added to the array in a compare order, so that the least
   * value elements are first.
   *
   * @param attributeName
   *          Name of an external attribute
   */
  public final void sortOnAttribute(String attributeName)
  {
    FndRecordComparator comp = new FndRecordComparator(attributeName);
    Collections.sort(records, comp);
  }

  /**
   * Sort array elements according to the specified attribute. The attribute
   * parameter is an attribute that will not be a part of the contents of the
   * array. The attribute type has to match the element types in the array.
   * Elements will be added to the array in a compare order, so that the least
   * value elements are first. It is possible to have the highest value elements
   * first by setting the reverse flag.
   *
   * @param attr
   *          External attribute
   * @param reverse
   *          Insert with the highest values first
   */
  public final void sortOnAttribute(FndAttribute attr, boolean reverse)
  {
    // Reversing a stable ascending sort also reverses the original order of equal elements: A1, A2
    // with the same value end up as A2, A1.
    sortOnAttribute(attr.getName());
    if (reverse)
    {
      Collections.reverse(records);
    }
  }

  /**
   * Sort array elements according to the specified attribute. The name parameter
   * is the name of an attribute that will not be a part of the contents of the
   * array. The attribute type has to match the element types in the array.
   * Elements will be added to the array in a compare order, so that the least
   * value elements are first. It is possible to have the highest value elements
   * first by setting the reverse flag.
   *
   * @param attributeName
   *          Name of an external attribute
   * @param reverse
   *          Insert with the highest values first
   */
  public final void sortOnAttribute(String attributeName, boolean reverse)
  {
    sortOnAttribute(attributeName);
    if (reverse)
    {
      Collections.reverse(records);
    }
  }

  /**
   * Sort the array using the specified comparator.
   *
   * @see Collections#sort(List, Comparator)
   */
  public final void sort(Comparator<FndAbstractRecord> comparator)
  {
    Collections.sort(records, comparator);
  }

  /**
   * Sort records on the record state.
   */
  public final void sortOnState()
  {
    StateComparator comp = new StateComparator();
    // Null states sort as QUERY_RECORD; see StateComparator.
    Collections.sort(records, comp);
  }

  /**
   * Create a new FndAbstractRecord parsed from the specified stream. Uses the
   * template record if one is set.
   */
  protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
  {
    if (templateRecord != null)
    {
      // The parsed record has the template's class, so arrays with a template get elements of that
      // type.
      FndAbstractRecord record = templateRecord.newInstance();
      record.parse(stream);
      return record;
    }
    else
      return new FndRecord(stream);
  }

  /**
   * Create a new FndAbstractRecord. Uses the template record if one is set.
   */
  public FndAbstractRecord newRecord()
  {
    if (templateRecord != null)
      return templateRecord.newInstance();
    else
      return new FndRecord();
  }

  /**
   * Call {@link FndRecord#parse} for each record in this array.
   *
   * @param stream
   *          The FndTokenReader that contains the data to parse.
   *
   * @throws ParseException
   */
  @Override
  protected final void parseBuffer(FndTokenReader stream) throws ParseException
  {
    // The opening delimiter is optional; if the reader is already past it, parsing starts at the
    // first element. Parsed records are appended to any existing ones, and this method does not
    // mark the array dirty or existent.
    String name = null;
    set();
    char ch = stream.getDelimiter();
    if (ch == 0x1b)
      ch = stream.getDelimiter();
    while (ch != 0x1a)
    {
      FndAbstractRecord record = null;

      // The name token is consumed so the reader is positioned at the record.
      if (ch == 0x18)
        name = stream.getToken();

      record = newRecord();
      // Each element starts as a query record and is connected before it is parsed.
      record.setState(FndRecordState.QUERY_RECORD);
      connectElement(record);
      record.parse(stream);
      records.add(record);

      ch = stream.getDelimiter();
    }
  }

  /**
   * @see FndRecordArraySerialization#parseRecordArray(FndTokenReader)
   */
  @Override
  public final void parseRecordArray(FndTokenReader stream) throws ParseException
  {
    parseBuffer(stream);
  }

  /**
   * @see FndRecordArraySerialization#formatRecordArray(FndTokenWriter)
   */
  @Override
  public final void formatRecordArray(FndTokenWriter stream) throws ParseException
  {
    FndContext ctx = FndContext.getCurrentContext();
    // Only client-bound serialization releases memory. After that call this array has no records
    // left.
    boolean releaseMemory = ctx.getSerializationTarget() == FndRecordFormat.CLIENT;

    formatValue(stream, releaseMemory);
  }

  /**
   * Format the attribute to an XML element.
   *
   * @see FndXmlSerializer
   *
   * @param s
   *          The serializer to format the attribute to.
   * @param customAttr
   *          Custom attribute (not used for arrays).
   * @param customFormatter
   *          Custom formatter (not used for arrays).
   */
  @Override
  protected final void formatAttributeToXml(FndXmlSerializer s, FndAttribute customAttr, FndAttributeXmlFormatter customFormatter)
      throws ParseException
  {
    // A non-existent array writes no element at all, while an existent empty one is written as an
    // element with xsi:nil.
    if (!exist())
    {
      return;
    }
    FndXmlElementAttributeList attributes = new FndXmlElementAttributeList();
    // Serializer flags 1, 2 and 4 control the datatype, dirty and exclude markers respectively.
    if (s.isFlagSet(FndXmlSerializer.FLAG_DATATYPE_INFO))
      attributes.add("ifsrecord:datatype", meta.getType().getName());
    String name = getName();
    if (isDirty() && s.isFlagSet(FndXmlSerializer.FLAG_DIRTY_INFO))
    {
      attributes.add("ifsrecord:dirty", "true");
    }
    if (isExcluded() && s.isFlagSet(FndXmlSerializer.FLAG_EXCLUDE_INFO))
    {
      attributes.add("ifsrecord:exclude", "1");
    }
    if (isNull())
    {
      attributes.add("xsi:nil", "1");
      s.addElement(name, attributes);
      s.newLine();
    }
    else
    {
      s.startElement(name, attributes);
      s.newLine();
      // Same release rule as formatValue, but driven by the serializer. size() is read on each
      // pass, before the list is dropped after the loop.
      boolean releaseMemory = s.destroyFormattedRecords();
      for (int i = 0; i < size(); i++)
      {
        internalGet(i).formatToXml(s, null, null);
        if (releaseMemory)
          records.set(i, null);
      }
      if (releaseMemory)
      {
        records = null;
        templateRecord = null;
      }
      s.endElement(name);
      s.newLine();
    }
  }

  /**
   * @see FndCompoundAttribute#formatValueToXml(FndXmlSerializer)
   */
  @Override
  protected final void formatValueToXml(FndXmlSerializer s)
  {
  }

  /**
   * Reset the FndAbstractArray and assign elements from the specified array.
   *
   * @param array
   *          The array to copy the values from.
   */
  public final void assign(FndAbstractArray array)
  {
    disconnectElementsFromContainer();
    // The source's list itself is taken over, so both arrays share it. Later adds or removes in
    // one show in the other, and its records are connected to this array.
    records = array.getInternalRecords();
    for (int i = 0; i < records.size(); i++)
      connectElement(internalGet(i));
    setDirty();
    setExistent();
    set();
  }

  /**
   * Reset the FndAbstractArray and assign elements from the target array. If
   * cloning is set to true a clone of each record is inserted to the new array
   * instead of the elements of the source array.
   *
   * @param from
   *          The source array
   * @param cloning
   *          If set to true the clone() operation should be used when assigning
   *          elements to this array
   *
   * @throws SystemException
   */
  protected final void assign(FndAbstractArray from, boolean cloning) throws SystemException
  {
    try
    {
      if (!cloning)
      {
        disconnectElementsFromContainer();
        records = from.getInternalRecords();
        for (int i = 0; i < records.size(); i++)
          connectElement(internalGet(i));
        setDirty();
        setExistent();
        set();
      }
      else
      {
        // reset detaches this array's old elements and gives it a new list before the source is
        // read. Each clone goes through internalAdd and marks the array dirty.
        reset();
        for (int i = 0; i < from.records.size(); i++)
        {
          internalAdd((FndAbstractRecord)from.internalGet(i).clone());
        }
      }
    }
    catch (CloneNotSupportedException e)
    {
      throw new SystemException(e, "ARRASSIGNCLONE:Could not assign &1 to &2.", from.getName(), this.getName());
    }
  }

  /**
   * @see FndCompoundAttribute#assign(FndAttribute)
   */
  @Override
  protected final void assign(FndAttribute from) throws SystemException
  {
    if (!(from instanceof FndAbstractArray))
      throw new SystemException("ARRASSIGN:Can not assign &1 to &2 since &1 is not an array.", from.getName(), this.getName());

    // Assignment through the generic attribute path always clones.
    assign((FndAbstractArray)from, true);
  }

  /**
   * Add all elements contained within array to this array.
   *
   * @param array
   *          Array to copy from
   *
   * @return true if successful
   */
  public final boolean addAll(FndAbstractArray array)
  {
    // An empty source leaves this array and its flags untouched and returns false. Elements are
    // shared, not cloned.
    if (array.isNull())
      return false;

    for (int i = 0; i < array.size(); i++)
    {
      records.add(array.internalGet(i));
      connectElement(array.internalGet(i));
    }
    setDirty();
    setExistent();
    set();

    return true;
  }

  /**
   * Disconnect all records in this array from this FndAbstractArray.
   */
  private void disconnectElementsFromContainer()
  {
    for (int i = 0; i < records.size(); i++)
      disconnectElement(internalGet(i));
  }

  /**
   * Mark record and any contained subrecords with the specified state.<br>
   * The change is concidered to be a user change (the record(s) will become a
   * candidate for update on the server).
   *
   * @param state
   *          New record state.
   *
   */
  public final void setState(FndRecordState state)
  {
    markStateRecursively(state);
  }

  /**
   * Mark record and any contained subrecords with the specified state.<br>
   * The change is concidered to be a user change (the record(s) will become a
   * candidate for update on the server).
   *
   * @param state
   *          New record state.
   *
   */
  protected final void markStateRecursively(FndRecordState state)
  {
    // Only NEW_RECORD marks the array itself dirty; other states only reach the elements.
    if (state == FndRecordState.NEW_RECORD)
      setDirty();
    for (int i = 0; i < records.size(); i++)
    {
      FndAbstractRecord record = this.internalGet(i);
      record.setState(state);
    }
  }

  /**
   * @param target
   * @param cloning
   *
   * @see FndCompoundAttribute#copy(FndAttribute, boolean)
   */
  @Override
  protected final void copy(FndAttribute target, boolean cloning) throws CloneNotSupportedException, SystemException
  {
    super.copy(target, cloning);
    FndAbstractArray targetArray = (FndAbstractArray)target;
    // The target's elements are replaced by this array's. Without cloning, the same record objects
    // end up in both arrays.
    targetArray.records.clear();
    for (int i = 0; i < records.size(); i++)
    {
      FndAbstractRecord r;
      if (!cloning)
        r = records.get(i);
      else
        r = (FndAbstractRecord)records.get(i).clone();

      // A view of a class other than the target's element type is converted into a fresh record of
      // that type, which is stored instead of r. Matching views and non-view records are stored as
      // they are.
      if (r instanceof FndView)
      {
        FndAbstractRecord template = targetArray.newRecord();
        if (!template.getClass().isInstance(r))
        {
          ((FndView)r).transformView((FndView)template);
          targetArray.connectElement(template);
          targetArray.records.add(template);
        }
        else
        {
          targetArray.connectElement(r);
          targetArray.records.add(r);
        }
      }
      else
      {
        targetArray.connectElement(r);
        targetArray.records.add(r);
      }
    }
  }

  /**
   * Implementation of this method creates a new list containing clones of all
   * records in this array.
   *
   * @see FndAttribute#clone()
   */
  @Override
  public final Object clone() throws CloneNotSupportedException
  {
    FndAbstractArray attr = (FndAbstractArray)super.clone();
    // A new list keeps the clone from sharing the element list with this array. Each element is
    // cloned and connected to the clone.
    attr.records = new ArrayList<FndAbstractRecord>();
    for (int i = 0; i < records.size(); i++)
    {
      FndAbstractRecord r = (FndAbstractRecord)records.get(i).clone();
      attr.connectElement(r);
      attr.records.add(r);
    }
    return attr;
  }

  /**
   * Create a new attribute.
   */
  @Override
  protected abstract FndAttribute newAttribute(FndAttributeMeta meta);

  /**
   * Try to locate a record matching the specified record inside this array.
   * Records are matched on primary key if one exists, otherwise on all
   * attribute values.
   *
   * @param source
   *          The record to locate inside this array.
   *
   * @return The matching record, or null if none is found.
   */
  final FndAbstractRecord findRecord(FndAbstractRecord source)
  {
    // Only records with the same meta object or the same name are candidates. With a primary key,
    // every key attribute must exist in the candidate, be a key there, and hold an equal value,
    // with two nulls counting as equal. Without a key, attributes are compared by position up to
    // the shorter count, e.g. the first 3 of a record with 5. The first match is returned.
    FndAttribute[] keys = null;
    int numKeys = 0;
    FndCompoundReference primaryKey = source.getPrimaryKey();
    if (primaryKey != null)
    {
      int k = 0;
      // A key with no attributes leaves numKeys at zero, so matching falls back to comparing all
      // attributes.
      numKeys = primaryKey.getAttributeCount();
      keys = new FndAttribute[numKeys];
      FndAttribute.Iterator iterator = primaryKey.iterator();
      while (iterator.hasNext())
      {
        keys[k++] = iterator.next();
      }
    }

    for (int i = 0; i < size(); i++)
    {
      boolean equal = false;
      FndAbstractRecord r = internalGet(i);
      if (source.meta == r.meta || source.getName().equals(r.getName()))
      {
        if (numKeys > 0)
        {
          for (int j = 0; j < numKeys; j++)
          {
            FndAttribute attr = r.getAttribute(keys[j].getName());
            if (attr == null)
            {
              equal = false;
              break;
            }
            if (!attr.isKey())
            {
              equal = false;
              break;
            }
            else
            {
              if (!attr.isNull())
              {
                if (!attr.internalGetValue().equals(keys[j].internalGetValue()))
                {
                  equal = false;
                  break;
                }
                else
                  equal = true;
              }
              else
              {
                if (!keys[j].isNull())
                {
                  equal = false;
                  break;
                }
                else
                  equal = true;
              }
            }
          }
          if (equal)
            return r;
        }
        else
        {
          // Compare all attributes up to the shortest length. At this point, both
          // records ought to contain the same attributes so not much checking is
          // involved..
          int numAttrs = Math.min(source.getAttributeCount(), r.getAttributeCount());
          // With zero comparable attributes, equal stays false and no candidate matches.
          for (int j = 0; j < numAttrs; j++)
          {
            FndAttribute attr1 = source.getAttribute(j);
            FndAttribute attr2 = r.getAttribute(j);
            if (!attr1.isNull())
            {
              if (!attr1.internalGetValue().equals(attr2.internalGetValue()))
              {
                equal = false;
                break;
              }
              else
                equal = true;
            }
            else
            {
              if (!attr2.isNull())
              {
                equal = false;
                break;
              }
              else
                equal = true;
            }
          }
          if (equal)
            return r;
        }
      }
    }
    return null;
  }

  /**
   * Comparator sorting on the record state. Records without a state are
   * treated as query records.
   *
   */
  private static class StateComparator
      implements Comparator<FndAbstractRecord>, Serializable
  {
    public StateComparator()
    {
    }

    /**
     * Records without a state compare as QUERY_RECORD. Otherwise order follows
     * FndRecordState.lessThan, and equal states return 0.
     */
    @Override
    public int compare(FndAbstractRecord o1, FndAbstractRecord o2)
    {
      FndRecordState s1 = o1.getState();
      FndRecordState s2 = o2.getState();
      if (s1 == null)
        s1 = FndRecordState.QUERY_RECORD;
      if (s2 == null)
        s2 = FndRecordState.QUERY_RECORD;
      if (s1.equals(s2))
        return 0;
      if (s1.lessThan(s2))
        return -1;
      else
        return 1;
    }
  }

  public boolean customQuery()
  {
    // Always false here; subclasses may override.
    return false;
  }

  public FndArray transformToRecordArray() throws SystemException
  {
    // Views are turned into plain records, while other records are added as the same objects. The
    // result keeps this array's name.
    FndArray array = new FndArray(this.getName());
    int recordCount = records.size();
    for (int i = 0; i < recordCount; i++)
    {
      FndAbstractRecord record = records.get(i);
      if (record instanceof FndView)
      {
        record = ((FndView)record).transformToRecord();
      }
      array.add(record);
    }
    return array;
  }

}
