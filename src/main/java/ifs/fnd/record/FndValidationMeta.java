/*
 * Validation metadata for one record meta: a name, a list of per-attribute rules and a list of
 * nested validations for detail attributes. Both lists are created on first add, so until then the
 * list accessors return null and lookups return null. Each lookup scans its list in insertion
 * order and matches on the attribute meta's name, so the first entry with a given name wins and a
 * later duplicate is never found.
 */
package ifs.fnd.record;

import java.util.ArrayList;
import java.util.List;

public final class FndValidationMeta
{
    private String name;
    private FndRecordMeta view;
    
    private List<FndValidationAttributeMeta> attributes;
    private List<FndValidationDetailMeta> detailValidations;
    
    
    public FndValidationMeta(String name, FndRecordMeta view)
    {
        this.name = name;
        this.view = view;
    }
    
    /**
     * A null array adds nothing; otherwise entries are added in array order, null entries
     * included, and lookups skip those.
     */
    public FndValidationMeta(String name, FndRecordMeta view, FndValidationDetailMeta[] detailValidations)
    {
        this(name, view);
        if (detailValidations != null)
        {
            for (int i = 0; i < detailValidations.length; i++)
                add(detailValidations[i]);
        }
    }
        
    public String getName()
    {
        return name;
    }
    
    
    public FndRecordMeta getView()
    {
        return view;
    }
    
    public void add(FndValidationAttributeMeta attribute)
    {
        // Created on first use, so a validation with no attribute rules keeps this field null.
        if (attributes == null)
            attributes = new ArrayList<FndValidationAttributeMeta>();
        attributes.add(attribute);
    }
    
    public void add(FndValidationDetailMeta detail)
    {
        if (detailValidations == null)
            detailValidations = new ArrayList<FndValidationDetailMeta>();
        detailValidations.add(detail);
    }
    
    /**
     * Returns the field itself, or null if nothing was added; later calls to add show up in a list
     * already returned.
     */
    public List attributeValidation()
    {
        return attributes;
    }
    
    public FndValidationAttributeMeta getAttributeValidation(String metaName)
    {
        if (attributes != null)
        {
            for (int i = 0; i < attributes.size(); i++)
            {
                FndValidationAttributeMeta attr = attributes.get(i);
                if (attr != null)
                {
                    if (attr.getAttribute() != null)
                    {
                        // String.equals makes the match exact and case-sensitive; an attribute
                        // meta with a null name would throw here.
                        if (attr.getAttribute().getName().equals(metaName))
                            return attr;
                    }
                }
            }
        }
        return null;
    }
    
    public List detailValidation()
    {
        return detailValidations;
    }
    
    /**
     * Returns the nested FndValidationMeta rather than its detail wrapper, or null when no
     * detail's attribute name matches.
     */
    public FndValidationMeta getDetailValidation(String metaName)
    {
        if (detailValidations != null)
        {
            for (int i = 0; i < detailValidations.size(); i++)
            {
                FndValidationDetailMeta detail = detailValidations.get(i);
                if (detail != null)
                {
                    if (detail.getAttribute() != null)
                    {
                        if (detail.getAttribute().getName().equals(metaName))
                            return detail.getValidation();
                    }
                }
            }
        }
        
        return null;
    }
    
}
