/*
 * Contract for writing one attribute's value to an XML writer, failing with ParseException.
 */
package ifs.fnd.record.serialization;

import ifs.fnd.base.ParseException;
import ifs.fnd.record.FndAttribute;

public interface FndAttributeXmlFormatter
{
   public void formatAttributeValue( FndAttribute attr, FndXmlWriter output )
      throws ParseException;
}
