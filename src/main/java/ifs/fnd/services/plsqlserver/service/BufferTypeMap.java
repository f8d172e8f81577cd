/*
 * Translates buffer item type codes to PlsqlType and FndSqlType, and translates a PlsqlType back
 * to an item type code.
 */
package ifs.fnd.services.plsqlserver.service;

import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndSqlType;

public interface BufferTypeMap
{
   public PlsqlType itemTypeToPlsqlType(String itemType) throws SystemException;
   public String plsqlTypeToItemType(PlsqlType type) throws SystemException;
   public FndSqlType itemTypeToFndSqlType(String itemType) throws SystemException;
}
