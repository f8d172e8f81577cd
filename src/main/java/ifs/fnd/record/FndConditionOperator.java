/*
 * Defines exactly two operators, AND and OR. The private constructor allows no other instances, so
 * they can be compared by identity.
 */
package ifs.fnd.record;

/** Operators for compound conditions. */
public final class FndConditionOperator
{
    private String name;

    private FndConditionOperator(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return name;
    }

    /** Logical and */
    public static final FndConditionOperator AND = new FndConditionOperator("AND");
    /** Logical or */
    public static final FndConditionOperator OR  = new FndConditionOperator("OR");
}
