/*
 * Pairs one attribute's metadata with two flags, mandatory and uppercase, which are set only by
 * the constructor and read back through the getters.
 */
package ifs.fnd.record;

public final class FndValidationAttributeMeta
{
    private FndAttributeMeta attribute;
    /**
     * Both false initializers are always overwritten by the constructor.
     */
    private boolean mandotory = false;
    private boolean uppercase = false;
    
    public FndValidationAttributeMeta(FndAttributeMeta attribute, boolean mandotory, boolean uppercase)
    {
         this.attribute = attribute;
         this.mandotory = mandotory;
         this.uppercase = uppercase;
    }
    
    public FndAttributeMeta getAttribute()
    {
        return attribute;
    }
    
    public boolean isMandatory()
    {
        return mandotory;
    }
    
    public boolean isUppercase()
    {
        return uppercase;
    }
}
