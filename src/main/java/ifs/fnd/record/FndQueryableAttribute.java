package ifs.fnd.record;

import java.util.List;

/**
 * Attribute classes that can be used in a query condition must implement this class. All primitive attributes (including Alpha) implements
 * this class
 * 
 * 
 */
public abstract class FndQueryableAttribute extends FndAttribute {
    public FndQueryableAttribute() {
    }

    public FndQueryableAttribute(String type, String name, Object value) {
        super(type, name, value);
    }

    public FndQueryableAttribute(String type, String name) {
        super(type, name);
    }

    public FndQueryableAttribute(String metadata) {
        super(metadata);
    }

    public FndQueryableAttribute(FndAttributeType type, String name, Object value) {
        super(type, name, value);
    }

    public FndQueryableAttribute(FndAttributeType type, String name) {
        super(type, name);
    }

    public FndQueryableAttribute(FndAttributeType type) {
        super(type);
    }

    public FndQueryableAttribute(FndAttributeMeta meta) {
        super(meta);
    }

    public FndQueryableAttribute(FndAttributeMeta meta, Object value) {
        super(meta, value);
    }

    /**
     * Delegates unchanged to FndAttribute.
     */
    @Override
    public int getCount() {

        return super.getCount();
    }

    /**
     * Creates an internal FndSimpleCondition for the IN operator
     * 
     * @param values the values to compare with
     * @return the condition
     */
    public FndSimpleCondition createInCondition(List values) {
        // The list is passed to the condition as given; it is not copied here.
        return new FndSimpleCondition(this, FndQueryOperator.VALUE_IN, values);
    }

    /**
     * Creates an internal FndSimpleCondition for the NOT IN operator
     * 
     * @param values the values to compare with
     * @return the condition
     */
    public FndSimpleCondition createNotInCondition(List values) {
        return new FndSimpleCondition(this, FndQueryOperator.VALUE_NOT_IN, values);
    }

    /**
     * Creates an internal FndSimpleCondition for IS NOT NULL
     * 
     * @return the condition
     */
    public FndSimpleCondition createIsNotNullCondition() {
        // NOT_EQUAL with a null value is what FndQueryOperator.toNullSqlString renders as "column
        // IS NOT NULL".
        return new FndSimpleCondition(this, FndQueryOperator.NOT_EQUAL, null);
    }

    /**
     * Creates an internal FndSimpleCondition for IS NULL
     * 
     * @return the condition
     */
    public FndSimpleCondition createIsNullCondition() {
        // EQUAL with a null value is what FndQueryOperator.toNullSqlString renders as "column IS
        // NULL".
        return new FndSimpleCondition(this, FndQueryOperator.EQUAL, null);
    }

}
