package ifs.fnd.sf.storage;

/**
 * Supported JDBC drivers and their synonyms.
 */
public enum FndJdbcDriver
{
   /**
    * This is the only constant, and CURRENT_DRIVER is fixed to it.
    */
   ORACLE("Oracle");
   
   private static final FndJdbcDriver CURRENT_DRIVER;
   
   static
   {
      CURRENT_DRIVER = ORACLE;
   }
   
   private final String synonym;
   
   FndJdbcDriver(String synonym)
   {
      this.synonym = synonym;
   }
   
   public final String synonym()
   {
      return synonym;
   }
   
   /**
    * Converts a passed value to a JdbcDriver definiton.
    * @param name a driver synonym or the name of an enum constant.
    * @return Driver definition
    * @throws IllegalArgumentException if the passed name is not recognized as a driver definition.
    */
   public static FndJdbcDriver getDriver(String name)
   {
      // Synonyms are matched before constant names: "Oracle" matches by synonym, "ORACLE" by name.
      // An unknown name throws IllegalArgumentException from valueOf, and null throws
      // NullPointerException.
      name = name.trim();
      for (FndJdbcDriver driver : values())
      {
         if (driver.synonym().equals(name))
            return driver;
      }
      return FndJdbcDriver.valueOf(name);
   }

   /**
    * Returns the driver currently in use.
    */
   public static FndJdbcDriver getCurrentDriver()
   {
      return CURRENT_DRIVER;
   }

}
