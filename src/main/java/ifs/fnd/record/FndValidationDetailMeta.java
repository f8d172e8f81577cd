/*
 * Links an attribute's metadata to the nested validation metadata that applies beneath it;
 * FndValidationMeta.getDetailValidation finds the nested validation by the attribute's name.
 */
package ifs.fnd.record;

public final class FndValidationDetailMeta
{
    private FndAttributeMeta attribute;
    private FndValidationMeta validation;
    
    public FndValidationDetailMeta(FndAttributeMeta attribute, FndValidationMeta validation)
    {
        this(attribute, validation, false);
    }
    
    /**
     * A FndCompoundAttributeMeta argument binds here by overload resolution; all four constructors
     * end up storing the same two fields.
     */
    public FndValidationDetailMeta(FndCompoundAttributeMeta attribute, FndValidationMeta validation)
    {
        this(attribute, validation, false);
    }
    
    /**
     * Only attribute and validation are stored; isArray is not kept.
     */
    public FndValidationDetailMeta(FndCompoundAttributeMeta attribute, FndValidationMeta validation, boolean isArray)
    {
        this.attribute = attribute;
        this.validation = validation;
    }
    
    public FndValidationDetailMeta(FndAttributeMeta attribute, FndValidationMeta validation, boolean isArray)
    {
        this.attribute = attribute;
        this.validation = validation;
    }
    
    public FndAttributeMeta getAttribute()
    {
        return attribute;
    }
    
    public FndValidationMeta getValidation()
    {
        return validation;
    }
}
