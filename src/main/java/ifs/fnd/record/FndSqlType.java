/*
 * Names a fixed set of SQL column types as constants. Each constant carries its name, which
 * getName and toString both return. The private constructor keeps other classes from creating
 * further instances.
 */
package ifs.fnd.record;

import java.io.Serializable;

/**
 * Type-safe enumeration of SQL types.
 */
public final class FndSqlType implements Serializable {

   private final String name;

   private FndSqlType(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   public String toString() {
      return name;
   }

   /**
    * Fourteen constants, each named by the same text as its field name.
    */
   public static final FndSqlType
      STRING = new FndSqlType("STRING"),
      TEXT = new FndSqlType("TEXT"),
      NUMBER = new FndSqlType("NUMBER"),
      DATE = new FndSqlType("DATE"),
      TIME = new FndSqlType("TIME"),
      TIMESTAMP = new FndSqlType("TIMESTAMP"),
      BINARY = new FndSqlType("BINARY"),
      LONG_TEXT = new FndSqlType("LONG_TEXT"),
      BOOLEAN = new FndSqlType("BOOLEAN"),
      DECIMAL = new FndSqlType("DECIMAL"),
      INTEGER = new FndSqlType("INTEGER"),
      LONG = new FndSqlType("LONG"),
      LONGRAW = new FndSqlType("LONGRAW"),
      REF_CURSOR = new FndSqlType("REF_CURSOR");

}
