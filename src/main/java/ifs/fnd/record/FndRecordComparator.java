package ifs.fnd.record;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Implementation of Comparator for comparing FndAbstractRecords.
 */
public class FndRecordComparator
    implements Comparator<FndAbstractRecord>, Serializable {

    private String attrName;

    // Compares records by their sort keys
    FndRecordComparator()
    {
    }

	/**
	 * Compares records by the value of the named attribute.
	 *
	 */
    public FndRecordComparator(String name) {
        attrName = name;
    }

    public int compare(FndAbstractRecord o1, FndAbstractRecord o2) {
        // Without an attribute name, both records must carry an FndSortKey.
        if (attrName == null) {// compare sort keys
            FndSortKey k1 = (FndSortKey) o1.getSortKey();
            FndSortKey k2 = (FndSortKey) o2.getSortKey();
            return k1.compareTo(k2);
        } else {
            FndAttribute a1 = o1.getAttribute(attrName);
            FndAttribute a2 = o2.getAttribute(attrName);
            // Null values sort after non-null values, and two nulls are equal. For example, values
            // 3, null, 1 sort as 1, 3, null. The attribute must exist on both records.
            if (a1.isNull() && !a2.isNull())
                return 1;
            if (a1.isNull() && a2.isNull())
                return 0;
            if (!a1.isNull() && a2.isNull())
                return -1;
            // compare attributes
            return a1.compareTo(a2);
        }
    }

}
