package ifs.fnd.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FndTranslationMessageKeyTest
{
   @Test
   public void keyBeforeAColonWithoutSpaceIsStrippedWhenTheTextHoldsAColonAndSpace()
   {
      String msg = "XMLWRITER_CREATE:Cannot create FndXmlWriter: &1";
      assertEquals("Cannot create FndXmlWriter: boom", FndTranslation.translate(msg, "boom"));
      assertEquals("XMLWRITER_CREATE", FndTranslation.getTextId(msg));
      assertEquals("Cannot create FndXmlWriter: boom", new FndTranslatableText(msg).translate("boom"));
      assertEquals("Plain text: boom", FndTranslation.translate("Plain text: &1", "boom"));
   }
}
