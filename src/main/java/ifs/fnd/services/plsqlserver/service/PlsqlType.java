/*
 * Fixed set of six type constants, each an immutable instance holding its name; the private
 * constructor prevents other instances, so the constants can be compared by identity.
 */
package ifs.fnd.services.plsqlserver.service;

public final class PlsqlType
{
   private final String name;

   private PlsqlType(String name)
   {
      this.name = name;
   }

   public String getName()
   {
      return name;
   }

   public static final PlsqlType TEXT = new PlsqlType("TEXT");
   public static final PlsqlType LONG_TEXT = new PlsqlType("LONG_TEXT");
   public static final PlsqlType NUMBER = new PlsqlType("NUMBER");
   public static final PlsqlType TIMESTAMP = new PlsqlType("TIMESTAMP");
   public static final PlsqlType ROWID = new PlsqlType("ROWID");
   public static final PlsqlType BINARY = new PlsqlType("BINARY");

}
