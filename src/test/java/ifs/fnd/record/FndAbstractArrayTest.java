/*
 * Checks that sorting an array of detail records by a text attribute follows the collation of the
 * current language and puts null values last, with a descending second key breaking ties.
 */
package ifs.fnd.record;

import static org.junit.Assert.assertEquals;

import ifs.fnd.base.FndContext;
import ifs.fnd.record.TestViews.Line;
import ifs.fnd.record.TestViews.Person;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class FndAbstractArrayTest
{
   @Rule
   public final TestRule context = TestViews.remoteContext();

   /**
    * Sets the session language, sorts six lines by text ascending and then by number descending,
    * and returns the line numbers in their new order as one string.
    */
   private static String sorted(String language) throws Exception
   {
      FndContext.setCurrentLanguage(language);
      Person p = new Person();
      p.lines.add(new Line(1, "\u00e4"));
      p.lines.add(new Line(2, null));
      p.lines.add(new Line(3, "B"));
      p.lines.add(new Line(4, "a"));
      // Records 4 and 5 share the text a, so the descending number key puts 5 before 4.
      p.lines.add(new Line(5, "a"));
      p.lines.add(new Line(6, "z"));
      p.lines.sort("text, no desc");
      StringBuilder order = new StringBuilder();
      for (int i = 0; i < p.lines.size(); i++)
         order.append(p.lines.get(i).no.getValue());
      return order.toString();
   }

   @Test
   public void sortUsesTheLanguageCollationWithNullsLast() throws Exception
   {
      // Swedish sorts a-umlaut after z, English next to a.
      assertEquals("543612", sorted("sv"));
      // In English the accented letter sorts right after a, and B follows because the order
      // ignores case; record 2, with a null text, is last in both languages.
      assertEquals("541362", sorted("en"));
   }
}
