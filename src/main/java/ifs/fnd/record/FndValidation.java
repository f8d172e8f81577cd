/*
 * Abstract base for a validation: a subclass applies its rules to a view of type V and names the
 * view class it handles.
 */
package ifs.fnd.record;

/**
 * Base class for user validations.
 */
public abstract class FndValidation<V extends FndView>
{
    public abstract void applyRules(V view);
    public abstract Class<?> getViewClass();
    
    @Override
    public String toString()
    {
        return "FndValidation<" + this.getClass().getName() + ">";
    }
    
}
