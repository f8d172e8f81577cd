/*
 * Implements BufferTypeMap for the invocation buffer codes with fixed string switches. A null code
 * is mapped to the text "null" so the switch cannot fail on it; it falls to the default and
 * throws. The mappings are not inverses. Several text codes collapse to TEXT but come back as "T",
 * ROWID comes back as "T", and LONG_TEXT has no reverse code and throws. DEC is NUMBER in the
 * PlsqlType direction but DECIMAL as an FndSqlType, which is what lets PlsqlConverter keep exact
 * decimals.
 */
package ifs.fnd.services.plsqlserver.service;

import ifs.fnd.base.SystemException;
import ifs.fnd.record.FndSqlType;
import ifs.fnd.util.Str;

public class PlsqlInvocationBufferTypeMap implements BufferTypeMap
{
   @Override
   public PlsqlType itemTypeToPlsqlType(String itemType) throws SystemException
   {
      switch (Str.nvl(itemType, "null"))
      {
         case "T":
         case "A":
         case "ENUM":
         case "LPT":
         case "LPA":
            return PlsqlType.TEXT;

         case "LT":
            return PlsqlType.LONG_TEXT;

         case "N":
         case "I":
         case "DEC":
            return PlsqlType.NUMBER;

         case "DTS":
         case "DT":
         case "D":
            return PlsqlType.TIMESTAMP;

         case "R":
         case "R.B64":
            return PlsqlType.BINARY;

         default:
            throw new SystemException(Texts.BADITEMTYPE, itemType);
      }
   }

   @Override
   public String plsqlTypeToItemType(PlsqlType type) throws SystemException
   {
      if (type == PlsqlType.TEXT)
         return "T";

      else if (type == PlsqlType.NUMBER)
         return "N";

      else if (type == PlsqlType.TIMESTAMP)
         return "DTS";

      else if (type == PlsqlType.ROWID)
         return "T";

      else if (type == PlsqlType.BINARY)
         return "R.B64";

      else
         throw new SystemException(Texts.BADCONVERTPLTYPE, type.getName());
   }

   @Override
   public FndSqlType itemTypeToFndSqlType(String itemType) throws SystemException
   {
      switch (Str.nvl(itemType, "null"))
      {
         case "T":
         case "A":
         case "ENUM":
         case "LPT":
         case "LPA":
            return FndSqlType.TEXT;

         case "LT":
            return FndSqlType.LONG_TEXT;

         case "N":
         case "I":
            return FndSqlType.NUMBER;

         case "DEC":
            return FndSqlType.DECIMAL;

         case "DTS":
         case "DT":
         case "D":
            return FndSqlType.TIMESTAMP;

         case "R":
         case "R.B64":
            return FndSqlType.BINARY;

         default:
            throw new SystemException(Texts.BADITEMTYPE2, itemType);
      }
   }
}
