/*
 * Describes a detail relationship from a record meta to the record meta of its elements, with the
 * compound references that join parent and element keys and optional filters. Each constructor
 * registers the new meta with the owning record meta through addDetail. When an element-side key
 * is given, the element meta is taken from that key's owner. Metas can be chained through
 * setSuperMeta, and getRootMeta follows that chain to its top.
 */
package ifs.fnd.record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FndCompoundAttributeMeta extends FndAttributeMeta {
    private FndRecordMeta element;
    private FndCompoundReferenceMeta parentKeyInParent;
    private FndCompoundReferenceMeta parentKeyInElement;
    private List<FndFilter> filters;
    private FndCompoundAttributeMeta superMeta;

    
    public FndCompoundAttributeMeta(FndRecordMeta recordMeta, String name, FndRecordMeta element) {
        super(recordMeta, name);
        this.element = element;
        // Registration happens during construction, so every instance is added to its record
        // meta's details as soon as it is built.
        recordMeta.addDetail(this);
    }

    
    public FndCompoundAttributeMeta(FndRecordMeta recordMeta, String name, FndCompoundReferenceMeta parentKeyInElement) {
        super(recordMeta, name);
        this.parentKeyInElement = parentKeyInElement;
        // The element record meta comes from the owner of the element-side key.
        element = parentKeyInElement.getOwner();
        recordMeta.addDetail(this);
    }

    
    public FndCompoundAttributeMeta(FndRecordMeta recordMeta, String name,
                                    FndCompoundReferenceMeta parentKeyInElement,
                                    FndCompoundReferenceMeta parentKeyInParent) {
        this(recordMeta, name, parentKeyInElement);
        this.parentKeyInParent = parentKeyInParent;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public FndCompoundAttributeMeta setSuperMeta(FndCompoundAttributeMeta superMeta) {
       this.superMeta = superMeta;
       return this;
    }

    public FndCompoundAttributeMeta getRootMeta() {
       if (superMeta == null) {
          return this;
       }
       
       // Recurses up the superMeta links; a meta with no super meta is its own root.
       return superMeta.getRootMeta();
    }

    public FndRecordMeta getElement() {
        return element;
    }

    public FndCompoundReferenceMeta getParentKeyInElement() {
      return parentKeyInElement;
    }
    
    public FndCompoundReferenceMeta getParentKeyInParent() {
        return parentKeyInParent;
    }

    public boolean isReferenceToReferenceRelationship() {
       // References are compared by identity: a join on the parent's primary key or on the
       // element's primary key returns false, so only a join on other keys on both sides returns
       // true.
       if (parentKeyInParent == getRecordMeta().getPrimaryKey()) {
          return false;
       }
       
       if (element != null && parentKeyInElement == element.getPrimaryKey()) {
          return false;
       }

       return true;
    }
    
    
    public void addFilter(FndFilter filter) {
        // The list is created lazily when the first filter is added.
        if (filters == null) {
            filters = new ArrayList<FndFilter>();
        }

        filters.add(filter);
    }
    
    public Iterator<FndFilter> getFilters() {
        // With no filters added, an empty iterator is returned rather than null.
        return filters == null ? Collections.<FndFilter>emptyList().iterator() : filters.iterator();
    }
}
