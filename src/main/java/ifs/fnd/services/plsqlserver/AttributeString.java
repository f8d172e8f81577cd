package ifs.fnd.services.plsqlserver;

import ifs.fnd.base.FndConstants;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndText;

/**
 * The attribute string that the PL/SQL packages take and return: a list of items, each one a name,
 * the field separator, a value and the record separator (FndConstants.FIELD_SEPARATOR and
 * RECORD_SEPARATOR). For example NAME=A and CODE=1 give "NAME\u001FA\u001ECODE\u001F1\u001E".
 * A null value is written as an empty value, which the database reads as NULL.
 * <p>
 * getNextItem reads the items in order, one at a time. getItemValue searches the whole string and
 * does not move the reading position.
 */
public class AttributeString
{
   private static final char FS = FndConstants.FIELD_SEPARATOR.charAt(0);
   private static final char RS = FndConstants.RECORD_SEPARATOR.charAt(0);

   private final StringBuilder text;

   /**
    * Position of the next item read by getNextItem.
    */
   private int pos;

   /**
    * Creates an empty attribute string.
    */
   public AttributeString()
   {
      text = new StringBuilder();
   }

   /**
    * Creates an attribute string holding the given text, as returned by the database. Null gives
    * an empty string.
    */
   public AttributeString(String text)
   {
      this.text = new StringBuilder(text == null ? "" : text);
   }

   /**
    * Creates an attribute string from the simple persistent attributes of a record that are set.
    * Each item is named by the attribute's column and holds its database image. Derived attributes
    * and OBJ_ID/OBJ_VERSION are left out, as FndSqlStorageUtil does when it builds the string for
    * New__ and Modify__.
    * @param rec the record, for example the value record of a batch save
    * @param dirtyOnly if true, only attributes that are also dirty are added
    */
   public AttributeString(FndAbstractRecord rec, boolean dirtyOnly)
   {
      this();
      int count = rec.getAttributeCount();
      for (int i = 0; i < count; i++)
      {
         FndAttribute attr = rec.getAttribute(i);
         if (!attr.exist() || !attr.isSet() || attr.isCompound() || (dirtyOnly && !attr.isDirty()))
            continue;
         if (!attr.getMeta().isPersistent() || attr.getMeta().isDerived())
            continue;
         String name = attr.getName();
         if ("OBJ_ID".equals(name) || "OBJ_VERSION".equals(name))
            continue;
         add(attr.getMeta().getColumn(), FndAttributeInternals.toDatabaseString(attr));
      }
   }

   /**
    * Appends an item.
    * @param name item name, usually a column name
    * @param value item value; null is written as an empty value
    */
   public void add(String name, String value)
   {
      text.append(name).append(FS);
      if (value != null)
         text.append(value);
      text.append(RS);
   }

   /**
    * Reads the next item.
    * @return an FndText named by the item and holding its value (empty values give ""), or null
    *         when there are no more items
    */
   public FndText getNextItem()
   {
      int fs = text.indexOf(FndConstants.FIELD_SEPARATOR, pos);
      if (fs < 0)
         return null;
      String name = text.substring(pos, fs);
      int rs = text.indexOf(FndConstants.RECORD_SEPARATOR, fs + 1);
      // A last item without a record separator runs to the end of the text.
      if (rs < 0)
         rs = text.length();
      String value = text.substring(fs + 1, rs);
      pos = Math.min(rs + 1, text.length());
      return new FndText(name, value);
   }

   /**
    * Returns the value of the first item with the given name.
    * @param name item name
    * @return the value ("" for an empty value), or null if there is no such item
    */
   public String getItemValue(String name)
   {
      String s = text.toString();
      String key = name + FS;
      int start = 0;
      while (start < s.length())
      {
         if (s.startsWith(key, start))
         {
            int from = start + key.length();
            int rs = s.indexOf(RS, from);
            return s.substring(from, rs < 0 ? s.length() : rs);
         }
         int rs = s.indexOf(RS, start);
         if (rs < 0)
            break;
         start = rs + 1;
      }
      return null;
   }

   /**
    * Returns the attribute string as the database takes it.
    */
   @Override
   public String toString()
   {
      return text.toString();
   }
}
