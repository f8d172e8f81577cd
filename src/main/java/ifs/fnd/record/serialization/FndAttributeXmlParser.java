/*
 * Contract for reading one attribute's value from an XML reader into that attribute.
 */
package ifs.fnd.record.serialization;

import ifs.fnd.base.ParseException;
import ifs.fnd.record.FndAttribute;

public interface FndAttributeXmlParser
{
   public void parseAttributeValue( FndXmlReader input, FndAttribute attr )
      throws ParseException;
}
