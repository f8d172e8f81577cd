/*
 * Moves values between buffer Items and JDBC statements in both directions. itemToFndSqlValue
 * turns an Item's string value and status into a bind value with a direction; after execution,
 * parameterToItem writes OUT and IN_OUT results back into the same Item. columnToItem builds a new
 * Item from a result set column. All three rely on the supplied BufferTypeMap for type codes and
 * on three fixed-pattern formatters owned by the converter. SimpleDateFormat is not synchronized,
 * so one converter should serve one thread at a time.
 */
package ifs.fnd.services.plsqlserver.service;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.base.capability.ApplicationCapability;
import ifs.fnd.buffer.Item;
import ifs.fnd.record.FndSqlType;
import ifs.fnd.record.FndSqlValue;
import ifs.fnd.record.serialization.FndUtil;
import ifs.fnd.sf.storage.FndStatement;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Conversion between Items and plsql values.
 */
public class PlsqlConverter
{
   /**
    * Constructs the converter.
    */
   public PlsqlConverter(BufferTypeMap typemap)
   {
      // Non-lenient parsing rejects out-of-range fields rather than rolling them over. US locale
      // and the default zone keep the text form independent of the user's language.
      timestampFormatter = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss", Locale.US);
      timestampFormatter.setTimeZone(TimeZone.getDefault());
      timestampFormatter.setLenient(false);
      dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
      dateFormatter.setTimeZone(TimeZone.getDefault());
      dateFormatter.setLenient(false);
      timeFormatter = new SimpleDateFormat("HH.mm.ss", Locale.US);
      timeFormatter.setTimeZone(TimeZone.getDefault());
      timeFormatter.setLenient(false);
      this.typemap = typemap;

      // Read once at construction from the current context. It decides whether text columns are
      // reported with the LPT type.
      lengthPrefixSupported = FndContext.getCurrentContext().getSupportedCapabilities().contains(ApplicationCapability.LPTEXT);
   }

   /**
    * Converts an Item to a FndSqlValue.
    */
   public FndSqlValue itemToFndSqlValue(int nr, Item item, boolean query, boolean update) throws SystemException
   {
      String name = item.getName();
      String value = item.getString();
      String status = item.getStatus();
      String type = item.getType();

      FndSqlValue fndvalue = null;
      boolean isNull = (value == null);

      // Direction: 0 = IN, 1 = OUT, 2 = IN_OUT
      int direction;
      // For example, status "*" becomes IN for a query and IN_OUT otherwise. Any status not listed
      // raises BADITEMSTATUS.
      if ("IN".equals(status))
         direction = FndSqlValue.DIRECTION_IN;
      else if ("OUT".equals(status))
         direction = FndSqlValue.DIRECTION_OUT;
      else if ("IN_OUT".equals(status))
         direction = FndSqlValue.DIRECTION_INOUT;
      else if (status == null || "*".equals(status) || "-".equals(status))
         direction = (query) ? FndSqlValue.DIRECTION_IN : FndSqlValue.DIRECTION_INOUT;
      else
         throw new SystemException(Texts.BADITEMSTATUS, status);

      PlsqlType pltype = typemap.itemTypeToPlsqlType(type);

      if (pltype == PlsqlType.TEXT)
      {
         boolean lob;
         // A name ending in _clob_ always forces LOB binding. Otherwise LOB binding needs an IN
         // value, an update call and more than 2000 characters. A 2500-character IN value during
         // an update is bound as LOB; 2000 characters is not.
         if (name != null && name.endsWith("_clob_"))
         {
            lob = true;
         }
         else
         {
            // Use LOB binding for long IN values when updating
            lob = (direction == FndSqlValue.DIRECTION_IN) && update && value != null && value.length() > 2000;
         }

         fndvalue = new FndSqlValue(name, value, true, lob);
      }
      else if (pltype == PlsqlType.LONG_TEXT)
      {
         fndvalue = new FndSqlValue(name, value, true, true);
      }
      else if (pltype == PlsqlType.NUMBER)
      {
         // The type code picks the Java numeric type. A null value gets a placeholder (0L, NaN),
         // which setNull below overrides.
         switch (item.getType())
         {
            case "DEC":
               {
                  BigDecimal d = (value == null) ? null : new BigDecimal(value);
                  fndvalue = new FndSqlValue(name, d);
                  break;
               }
            case "I":
               {
                  long l = (value == null) ? 0L : Long.parseLong(value);
                  fndvalue = new FndSqlValue(name, l);
                  break;
               }
            default:
               {
                  double n = (value == null) ? Double.NaN : Double.parseDouble(value);
                  fndvalue = new FndSqlValue(name, n);
                  break;
               }
         }
      }
      else if (pltype == PlsqlType.TIMESTAMP)
      {
         // The current time is only a placeholder for a null value, because isNull triggers
         // setNull below.
         Date d = (value == null) ? new Date() : parseDate(value, item.getType());
         fndvalue = new FndSqlValue(name, new Timestamp(d.getTime()));
      }
      else if (pltype == PlsqlType.BINARY)
      {
         try
         {
            // Item binary data travels as Base64 text. A decode failure surfaces as
            // SystemException.
            byte[] data = (value == null) ? null : FndUtil.fromBase64Text(value);
            fndvalue = new FndSqlValue(name, data);
         }
         catch (IOException io)
         {
            throw new SystemException(io, io.getMessage());
         }
      }
      else
      {
         // Reached by any PlsqlType the branches above do not bind, ROWID included.
         throw invalidPlsqlType(pltype.getName());
      }

      // Direction and nullness are applied after construction, so every branch shares them.
      fndvalue.setDirection(direction);
      if (isNull)
         fndvalue.setNull();

      return fndvalue;
   }

   /**
    * Converts a OUT parameter to an Item.
    */
   public void parameterToItem(FndStatement stmt, int nr, FndSqlValue inParam, Item item) throws Exception
   {
      // IN parameters (direction 0) return nothing
      if (inParam.getDirection() == FndSqlValue.DIRECTION_IN)
         return;

      String value = null;

      // The branch follows the FndSqlType recorded in the bind value by itemToFndSqlValue, not the
      // Item's type code. The Item's type still chooses the date format for timestamps.
      FndSqlType pltype = inParam.getType();
      if (pltype == FndSqlType.TEXT)
      {
         String s = stmt.getString(nr);
         // wasNull is only meaningful after the read, so each branch reads first and checks
         // afterwards. A SQL NULL leaves value null, and setValue then clears the Item.
         if (!stmt.parameterWasNull())
            value = s;
      }
      else if (pltype == FndSqlType.LONG_TEXT)
      {
         String s = stmt.getLongText(nr);
         if (!stmt.parameterWasNull())
            value = s;
      }
      else if (pltype == FndSqlType.DECIMAL)
      {
         BigDecimal d = stmt.getBigDecimal(nr);
         if (!stmt.parameterWasNull())
            value = d.toString();
      }
      else if (pltype == FndSqlType.INTEGER)
      {
         long l = stmt.getLong(nr);
         if (!stmt.parameterWasNull())
            value = Long.toString(l);
      }
      else if (pltype == FndSqlType.NUMBER)
      {
         double d = stmt.getDouble(nr);
         if (!stmt.parameterWasNull())
            value = PlsqlUtil.doubleToString(d);
      }
      else if (pltype == FndSqlType.TIMESTAMP)
      {
         Date d = stmt.getTimestamp(nr);
         if (!stmt.parameterWasNull())
            value = (d == null) ? null : getDateFormatter(item.getType()).format(d);
      }
      else if (pltype == FndSqlType.BINARY)
      {
         byte[] b = stmt.getBinary(nr);
         if (!stmt.parameterWasNull())
            value = FndUtil.toBase64Text(b);
      }
      else
      {
         throw invalidPlsqlType(pltype.getName());
      }

      item.setValue(value);
   }

   /**
    * Converts a result set column to an Item.
    */
   public Item columnToItem(FndStatement stmt, ResultSetMetaData metadata, int column, FndSqlType columnType) throws IOException, IfsException, SQLException
   {
      String value = null;

      String name = metadata.getColumnName(column);

      String type;
      // A caller-declared DECIMAL column skips the metadata lookup and keeps full precision as
      // "DEC". All other columns are typed from JDBC metadata through the type map.
      if (columnType == FndSqlType.DECIMAL)
      {
         type = "DEC";
         BigDecimal d = stmt.getBigDecimal(column);
         if (!stmt.resultWasNull())
            value = d.toString();
      }
      else
      {
         int coltype = metadata.getColumnType(column);

         PlsqlType pltype = jdbcSqlTypeToPlsqlType(coltype);
         type = typemap.plsqlTypeToItemType(pltype);

         if (pltype == PlsqlType.TEXT)
         {
            if (lengthPrefixSupported)
               type = "LPT";

            // CLOB columns need the long-text reader; other text types use getString.
            String s = isLob(coltype) ? stmt.getLongText(column) : stmt.getString(column);
            if (!stmt.resultWasNull())
               value = s;
         }
         else if (pltype == PlsqlType.NUMBER)
         {
            double n = stmt.getDouble(column);
            if (!stmt.resultWasNull())
               value = PlsqlUtil.doubleToString(n);
         }
         else if (pltype == PlsqlType.TIMESTAMP)
         {
            Date d = stmt.getTimestamp(column);
            // Result columns always use the full timestamp pattern, whatever item type the map
            // returned.
            if (!stmt.resultWasNull())
               value = timestampFormatter.format(d);
         }
         else if (pltype == PlsqlType.ROWID)
         {
            String r = stmt.getString(column);
            if (!stmt.resultWasNull())
            {
               // A row id longer than 30 characters is treated as hex-encoded UTF-8 and decoded to
               // text. Shorter values are kept as read.
               if (r.length() > 30)
                  r = new String(FndUtil.fromHexText(r), "UTF-8");

               value = r;
            }
         }
         else if (pltype == PlsqlType.BINARY)
         {
            byte[] b = isLob(coltype) ? stmt.getBinary(column) : stmt.getLongRaw(column);
            if (!stmt.resultWasNull() && b != null)
               value = FndUtil.toBase64Text(b);
         }
         else
         {
            throw invalidPlsqlType(pltype.getName());
         }
      }

      // The status is left null. Per itemToFndSqlValue, a later bind would then take IN for a
      // query and IN_OUT otherwise.
      return new Item(name, type, null, value);
   }

   /**
    * Converts a java.sql type to a plsql type.
    */
   private static PlsqlType jdbcSqlTypeToPlsqlType(int metatype) throws SystemException
   {
      // No JDBC type maps to LONG_TEXT, so columns of long text arrive as TEXT. Unlisted codes
      // raise BADJDBCTYPE with the numeric code.
      switch (metatype)
      {
         case java.sql.Types.TIMESTAMP:
         case java.sql.Types.DATE:
         case java.sql.Types.TIME:
            return PlsqlType.TIMESTAMP;

         case java.sql.Types.DECIMAL:
         case java.sql.Types.NUMERIC:
         case java.sql.Types.BIGINT:
         case java.sql.Types.FLOAT:
         case java.sql.Types.REAL:
         case java.sql.Types.SMALLINT:
         case java.sql.Types.TINYINT:
         case java.sql.Types.DOUBLE:
         case java.sql.Types.INTEGER:
            return PlsqlType.NUMBER;

         case java.sql.Types.CHAR:
         case java.sql.Types.LONGVARCHAR:
         case java.sql.Types.VARCHAR:
         case java.sql.Types.CLOB:
            return PlsqlType.TEXT;

         case java.sql.Types.ROWID:
            return PlsqlType.ROWID;

         case java.sql.Types.BINARY:
         case java.sql.Types.LONGVARBINARY:
         case java.sql.Types.VARBINARY:
         case java.sql.Types.BLOB:
            return PlsqlType.BINARY;

         default:
            throw new SystemException(Texts.BADJDBCTYPE, String.valueOf(metatype));
      }
   }

   private static boolean isLob(int type)
   {
      switch (type)
      {
         case java.sql.Types.CLOB:
         case java.sql.Types.BLOB:
            return true;
         default:
            return false;
      }
   }

   private Date parseDate(String s, String itemType) throws SystemException
   {
      SimpleDateFormat fmt = getDateFormatter(itemType);

      ParsePosition pos = new ParsePosition(0);

      // The ParsePosition records where parsing stopped. Trailing unparsed characters count as
      // failure.
      Date d = fmt.parse(s, pos);
      if (pos.getIndex() < s.length())
      {
         // A DTS value with a zero time portion is parsed as a plain date
         if ("DTS".equals(itemType) && s.endsWith("00.00.00"))
         {
            String s2 = s.substring(0, s.length() - 9);
            pos = new ParsePosition(0);
            d = dateFormatter.parse(s2, pos);
            if (pos.getIndex() < s2.length())
               throw new SystemException(Texts.PARSEDATE, s, fmt.toPattern());
         }
         else
         {
            throw new SystemException(Texts.PARSEDATE, s, fmt.toPattern());
         }
      }

      return d;
   }

   private SimpleDateFormat getDateFormatter(String itemType)
   {
      // Only the invocation type map distinguishes DT (time only) and D (date only). Every other
      // item type, and every other map, uses the full timestamp pattern.
      if (typemap instanceof PlsqlInvocationBufferTypeMap)
      {
         switch (itemType)
         {
            case "DT":
               return timeFormatter;

            case "D":
               return dateFormatter;

            default:
               return timestampFormatter;
         }
      }
      else
         return timestampFormatter;
   }

   private SystemException invalidPlsqlType(String name)
   {
      return new SystemException(Texts.BADPLTYPE, name);
   }

   private final BufferTypeMap typemap;
   private final SimpleDateFormat timestampFormatter;
   private final SimpleDateFormat dateFormatter;
   private final SimpleDateFormat timeFormatter;
   private boolean lengthPrefixSupported = false;
}
