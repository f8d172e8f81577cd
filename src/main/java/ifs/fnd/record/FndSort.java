package ifs.fnd.record;

import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.base.SystemException;
import ifs.fnd.internal.FndAttributeInternals;
import ifs.fnd.record.serialization.FndAutoString;

import java.text.Collator;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Utility methods for sorting records.
 */
public final class FndSort {

   /**
    * A constant representing the sort order. There are two sort orders,
    * ascending and descending.
    * @see FndSort#ASCENDING
    * @see FndSort#DESCENDING
    */
   public static final class Direction {
      private String name;
      private Direction(String name) {
         this.name = name;
      }
      public String toString() {
         return name;
      }
   }

   /** Ascending sort order. */
   public static final Direction ASCENDING = new Direction("ASCENDING");

   /** Descending sort order. */
   public static final Direction DESCENDING = new Direction("DESCENDING");

   /** Parsed order by clause. */
   public static final class OrderBy {
      private String[][] path;
      private Direction[] direction;
      private String text;
      private OrderBy() {}

      /**
       * Gets the number of attributes to sort by.
       */
      public int getAttributeCount() {
	 // direction and path always have the same length, since parseOrderByClause sizes both from
	 // one token count.
	 return direction.length;
      }

      /** Gets the paths to the attributes to sort by. */
      public String[][] getAttributePaths() {
	 // The internal array is returned, so changes made by callers alter this OrderBy.
	 return path;
      }

      /** Gets the sort direction for each attribute path. The number of
       * directions always matches the number of attribute paths.
       */
      public Direction[] getSortDirections() {
	 return direction;
      }

      /**
       * Gets the original text of the order by clause.
       */
      public String getText() {
        return text;
      }

   }

   private FndSort() {
   }


/**
    * Parses an order by clause. Given order by clause must be a
    * comma-separated list of attribute paths. A path is a sequence of
    * attribute names separated by slash ('/') characters.
    */
   public static OrderBy parseOrderByClause(String orderBy) {
      OrderBy parsedOrderBy = new OrderBy();
      // text keeps the clause as given, while paths are upper-cased. For example, "name, Addr/City
      // desc" gives paths [NAME] and [ADDR, CITY] with ASCENDING and DESCENDING. orderBy must not
      // be null.
      parsedOrderBy.text = orderBy;
      orderBy = orderBy.toUpperCase().trim();
      // StringTokenizer skips empty segments, so "A,,B" gives two attributes and "" gives none.
      StringTokenizer clauseTokens = new StringTokenizer(orderBy, ",");
      int attrCount = clauseTokens.countTokens();
      parsedOrderBy.path = new String[attrCount][];
      parsedOrderBy.direction = new Direction[attrCount];
      for (int i = 0; i < attrCount; i++) {
	 String path = clauseTokens.nextToken().trim();
	 // Only a single space followed by DESC is recognised. The 5 stripped characters are " DESC".
	 boolean descending = path.endsWith(" DESC");
	 if (descending)
	    path = path.substring(0, path.length() - 5);
	 parsedOrderBy.direction[i] = (descending ? DESCENDING : ASCENDING);
	 StringTokenizer pathTokens = new StringTokenizer(path, "/");
	 String[] name = new String[pathTokens.countTokens()];
	 for (int j = 0; j < name.length; j++)
	    name[j] = pathTokens.nextToken();
	 parsedOrderBy.path[i] = name;
      }
      return parsedOrderBy;
   }



/**
    * Formats an order by clause.
    */
   public static String formatOrderByClause(FndAbstractRecord rec, FndSortField... fields) throws SystemException  {
      // The output uses the syntax parseOrderByClause reads, for example "NAME,ADDR/CITY DESC".
      FndAutoString buf = new FndAutoString();

      for (int i = 0; i < fields.length; i++) {
         FndSortField field = fields[i];
         FndAttribute.Iterator iter = field.sortFieldIterator();
         while (iter.hasNext()) {
            if (buf.length() > 0)
               buf.append(',');
            appendAttribute(buf, rec, iter.next());
            // " DESC" follows every attribute of a descending field, not just its last one.
            if (field.getSortDirection() == FndSort.DESCENDING)
               buf.append(" DESC");
         }
      }

      return buf.toString();
   }

   private static void appendAttribute(FndAutoString buf, FndAbstractRecord root, FndAttribute attr) throws SystemException {
      buf.append(formatAttributePath(root, attr, attr));
   }

   static String formatAttributePath(FndAbstractRecord rootRec, FndAttribute attr, FndAttribute leafAttr) throws SystemException {
      FndAbstractRecord parent = attr.getParentRecord();
      // The walk up stops at the root record or at any record sharing its meta. This yields names
      // like "ADDR/CITY".
      if ((parent == rootRec) || (parent.getMeta() == rootRec.getMeta()))
         return attr.getName();
      FndCompoundAttribute container = parent.getContainer();
      if (container == null)
         throw new SystemException("ORDERBYPATH:Order by clause cannot contain attribute &1, which is not contained in the condition record &2.&3",
                                   leafAttr.getMeta().getFullName(), rootRec.getMeta().getPackage(), rootRec.getName());
      // A path cannot address one element of an array, so array containers are refused.
      if (container instanceof FndAbstractArray)
         throw new SystemException("ORDERBYARRAY:Cannot add array attribute &1 to an order by clause",
                                   container.getMeta().getFullName());
      return formatAttributePath(rootRec, container, leafAttr) + "/" + attr.getName();
   }





   /**
    * Creates a collator for the given language code.
    * @param languageCode An ISO 639 two-letter language code such as "en" or "sv".
    * If the language code is null or if it is an empty string, the default
    * collator for the default system locale is created.
    */
   public static Collator getCollator(String languageCode) {
      // A null or empty code uses the default locale.
      if ((languageCode == null) || (languageCode.length() == 0))
	 return Collator.getInstance();
      else
	 return Collator.getInstance(new Locale(languageCode));
   }

   /**
    * Finds the specific attribute for an attribute path. This method does the
    * same thing as findAttribute(), except it throws and exception if the
    * attribute is not ordnarily contained in the hierarchy.
    * @exception IfsRuntimeException if the attribute cannot be found.
    * @see #findAttribute
    */
   public static FndAttribute getAttribute(FndAbstractRecord rec, String[] path)
   {
      return searchAttribute(rec, path, 0, true);
   }

   /**
    * Finds an attribute in an object hierarchy. This method searches for an
    * attribute path from some record nested somewhere inside a record hierarchy.
    * If the attribute cannot be found, null is returned.
    */
   public static FndAttribute findAttribute(FndAbstractRecord rec, String[] path)
   {
      return searchAttribute(rec, path, 0, false);
   }

   private static FndAttribute searchAttribute(FndAbstractRecord rec, String[] path, int index, boolean force) {
      // path must have at least one element.
      FndAttribute attr = rec.getAttribute(path[index]);
      if (attr == null) {
	 if (force)
	    throw new IfsRuntimeException("BADATTRPATH:Attribute &1 not found in record &2.&3",
					  path[index], rec.getMeta().getPackage(), rec.getName());
	 return null;
      }
      if (index == path.length - 1)
	 return attr;
      else {
	 // Every non-final path element must be an aggregate. Otherwise the cast throws, even when
	 // force is false.
	 FndAbstractAggregate aggr = (FndAbstractAggregate) attr;
	 FndAbstractRecord subrec = FndAttributeInternals.internalGetRecord(aggr);
	 return searchAttribute(subrec, path, index + 1, force);
      }
   }
}
