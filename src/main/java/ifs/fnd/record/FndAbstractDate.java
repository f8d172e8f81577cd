package ifs.fnd.record;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;

import java.util.ArrayList;
import java.util.Date;

public abstract class FndAbstractDate
    extends FndQueryableAttribute
{
  protected FndAbstractDate(FndAttributeType type)
  {
    super(type);
  }

  protected FndAbstractDate(FndAttributeType type, String name)
  {
    super(type, name);
  }

  protected FndAbstractDate(FndAttributeType type, String name, Date value)
  {
    super(type, name, value);
  }

  protected FndAbstractDate(FndAttributeMeta meta)
  {
    super(meta);
  }

  protected FndAbstractDate(FndAttributeMeta meta, Date value)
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
  public void setValue(FndAbstractDate field) throws IfsException
  {
    // The exact runtime classes must match; a subclass or superclass instance is rejected even if
    // its value would fit.
    if (field.getClass() != this.getClass())
      throw new SystemException("ABSDATESETVAL: Attribute type mismatch in FndAbstractDate.setValue()");
    internalSetValue(field.internalGetValue());
  }

  /**
   * Create a query condition comparing through the LIKE function.<br>
   *
   * @param value
   *          A string containing a sql like expression for the query condition.
   *
   * @param formatMask
   *          Format mask used for the value.
   */
  public FndSimpleCondition createLikeCondition(String value, String formatMask)
  {
    // The pattern comes first and the format mask second. The condition is built on a new text
    // attribute carrying this attribute's name, so the comparison is stated as text rather than on
    // this date attribute.
    ArrayList<String> list = new ArrayList<String>(2);
    list.add(value);
    list.add(formatMask);
    return new FndSimpleCondition(new FndText(getName()), FndQueryOperator.LIKE, list);
  }
  
  /**
   * Create a query condition comparing through the NOT LIKE function.<br>
   *
   * @param value
   *          A string containing a sql like expression for the query condition.
   *
   * @param formatMask
   *          Format mask used for the value.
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
