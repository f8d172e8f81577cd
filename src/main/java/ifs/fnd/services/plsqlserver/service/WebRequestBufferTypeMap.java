/*
 * Translates item type codes into PlsqlType and FndSqlType values and PlsqlType back into codes,
 * throwing SystemException with a Texts message for anything unrecognised. Null or empty codes
 * count as text. The reverse map is not an exact inverse: ROWID also yields "S", which maps
 * forward to TEXT.
 */
package ifs.fnd.services.plsqlserver.service;

import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndSqlType;

public class WebRequestBufferTypeMap implements BufferTypeMap {

   @Override
   public PlsqlType itemTypeToPlsqlType(String type) throws SystemException
   {
      // The null test must come before length(), which would otherwise fail on null; for example
      // null, "" and "S" all give TEXT.
      if (type == null || type.length() == 0 || type.equals("S")) return PlsqlType.TEXT;
      else if ("N".equals(type)) return PlsqlType.NUMBER;
      else if ("D".equals(type)) return PlsqlType.TIMESTAMP;
      else if ("R".equals(type)) return PlsqlType.BINARY;
      else if ("LT".equals(type)) return PlsqlType.LONG_TEXT;
      else throw new SystemException(Texts.BADITEMTYPE,type);
   }

   @Override
   public String plsqlTypeToItemType(PlsqlType type) throws SystemException 
   {
      if (type == PlsqlType.TEXT) return "S"; 
      else if (type == PlsqlType.NUMBER) return "N";
      else if (type == PlsqlType.TIMESTAMP) return "D";
      else if (type == PlsqlType.ROWID) return "S";  //should this be S...
      else if (type == PlsqlType.BINARY) return "R";
      else if (type == PlsqlType.LONG_TEXT) return "LT";
      else throw new SystemException(Texts.BADCONVERTPLTYPE, type.getName());
   }

   @Override
   public FndSqlType itemTypeToFndSqlType(String type) throws SystemException
   {
      // Same code list as itemTypeToPlsqlType; keep the two in step.
      if (type == null || type.length() == 0 || type.equals("S")) return FndSqlType.TEXT;
      else if ("N".equals(type)) return FndSqlType.NUMBER;
      else if ("D".equals(type)) return FndSqlType.TIMESTAMP;
      else if ("R".equals(type)) return FndSqlType.BINARY;
      else if ("LT".equals(type)) return FndSqlType.LONG_TEXT;
      else throw new SystemException(Texts.BADITEMTYPE2,type);      
   }
}
