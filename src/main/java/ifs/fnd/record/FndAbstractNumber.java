package ifs.fnd.record;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;

import java.util.ArrayList;

/**
 * An internal class for getting commmon methods from various subclasses to one
 * place.
 */
public abstract class FndAbstractNumber
    extends FndQueryableAttribute
{
  protected FndAbstractNumber(FndAttributeType type)
  {
    super(type);
  }

  protected FndAbstractNumber(FndAttributeType type, String name)
  {
    super(type, name);
  }

  protected FndAbstractNumber(FndAttributeType type, String name, Number value)
  {
    super(type, name, value);
  }

  protected FndAbstractNumber(FndAttributeMeta meta)
  {
    super(meta);
  }

  protected FndAbstractNumber(FndAttributeMeta meta, Number value)
  {
    super(meta, value);
  }

  /**
   * Set the value of this attribute to match the value of the specified
   * attribute.
   *
   * @param field
   *          Source attribute
   *
   * @throws SystemException
   *           if the domain (attribute class) differs
   *
   * @see FndAttribute#setValue
   */
  public void setValue(FndAbstractNumber field) throws IfsException
  {
    // The exact runtime classes must match; a subclass or superclass instance is rejected even
    // when both hold numbers.
    if (field.getClass() != this.getClass())
      throw new SystemException("ABSNUMSETVAL: Attribute type mismatch in FndAbstractNumber.setValue()");
    internalSetValue(field.internalGetValue());
  }

  /**
   * Create a query condition comparing with BETWEEN.<br>
   * Example: important.createBetweenCondition( lower, higher )
   *
   * @param attr1
   *          Lower bound
   * @param attr2
   *          Upper bound
   *
   * @return An FndSimpleCondition instance
   *
   * @see FndSimpleCondition
   */
  public FndSimpleCondition createBetweenCondition(FndAbstractNumber attr1, FndAbstractNumber attr2)
  {
    // attr1 is the lower bound and attr2 the upper; this attribute is the one tested.
    return new FndSimpleCondition(this, FndQueryOperator.BETWEEN, attr1, attr2);
  }

  /**
   * Create a query condition comparing with EQUAL.<br>
   * Example: important.createEqualCondition( FndAbstractNumber )
   *
   * @see FndSimpleCondition
   */
  public FndSimpleCondition createEqualCondition(FndAbstractNumber attr)
  {
    // Single-operand conditions pass null as the second value.
    return new FndSimpleCondition(this, FndQueryOperator.EQUAL, attr, null);
  }

  /**
   * Create a query condition comparing with GREATER THAN.<br>
   * Example: important.createGreaterThanCondition( less )
   *
   * @see FndSimpleCondition
   */
  public FndSimpleCondition createGreaterThanCondition(FndAbstractNumber attr)
  {
    return new FndSimpleCondition(this, FndQueryOperator.GREATER_THAN, attr, null);
  }

  /**
   * Create a query condition comparing with GREATER THAN OR EQUAL.<br>
   * Example: important.createGreaterThanOrEqualCondition( less )
   *
   * @see FndSimpleCondition
   */
  public FndSimpleCondition createGreaterThanOrEqualCondition(FndAbstractNumber attr)
  {
    return new FndSimpleCondition(this, FndQueryOperator.GREATER_THAN_OR_EQUAL, attr, null);
  }

  /**
   * Create a query condition comparing with LESS THAN.<br>
   * Example: important.createLessThanCondition( more )
   *
   * @see FndSimpleCondition
   */
  public FndSimpleCondition createLessThanCondition(FndAbstractNumber attr)
  {
    return new FndSimpleCondition(this, FndQueryOperator.LESS_THAN, attr, null);
  }

  /**
   * Create a query condition comparing with LESS THAN OR EQUAL.<br>
   * Example: important.createLessThanOrEqualCondition( more )
   *
   * @see FndSimpleCondition
   */
  public FndSimpleCondition createLessThanOrEqualCondition(FndAbstractNumber attr)
  {
    return new FndSimpleCondition(this, FndQueryOperator.LESS_THAN_OR_EQUAL, attr, null);
  }

  /**
   * Create a query condition comparing with NOT EQUAL.<br>
   * Example: important.createNotEqualCondition(notImportant)
   *
   * @see FndSimpleCondition
   */
  public FndSimpleCondition createNotEqualCondition(FndAbstractNumber attr)
  {
    return new FndSimpleCondition(this, FndQueryOperator.NOT_EQUAL, attr, null);
  }

  /**
   * Create a query condition comparing through the LIKE function.<br>
   *
   * @param value
   *          A string containing a sql like expression for the query condition.
   *
   * @param formatMask
   *          Format mask used for the value.
   *
   * @see FndSimpleCondition
   */
  public FndSimpleCondition createLikeCondition(String value, String formatMask)
  {
    // The pattern comes first and the format mask second. The condition is built on a new text
    // attribute carrying this attribute's name, so the number is matched as text rather than
    // through this numeric attribute.
    ArrayList<String> list = new ArrayList<String>(2);
    list.add(value);
    list.add(formatMask);
    return new FndSimpleCondition(new FndText(getName()), FndQueryOperator.LIKE, list);
  }
  
  /**
   * Create a query condition comparing using the NOT LIKE function.<br>
   *
   * @param value
   *          A string containing a sql like expression for the query condition.
   *
   * @param formatMask
   *          Format mask used for the value.
   *
   * @see FndSimpleCondition
   */
  public FndSimpleCondition createNotLikeCondition(String value, String formatMask)
  {
    // Same list layout as createLikeCondition.
    ArrayList<String> list = new ArrayList<String>(2);
    list.add(value);
    list.add(formatMask);
    return new FndSimpleCondition(new FndText(getName()), FndQueryOperator.NOT_LIKE, list);
  }
  
}
