package ifs.fnd.log;

/**
 * Marks log messages that belong together, for example the flow of EJB calls. The text is
 * written in brackets in front of the message.
 */
public class Tags {

   private final String tags;

   public Tags(String tags) {
      this.tags = tags;
   }

   @Override
   public String toString() {
      return tags;
   }
}
