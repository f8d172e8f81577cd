/*
 * Checks how message texts with a leading text key and &N placeholders become display text,
 * through the static translation helpers, translatable-text objects and exception constructors.
 */
package ifs.fnd.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FndTranslationTest {

   @Test
   public void exceptionMessageDropsKeyAndFormatsParameters() {
      // The key before the first colon-space is dropped, and &1 and &2 take the parameters in
      // order.
      SystemException e = new SystemException("NOTFOUND: Record &1 not found in &2.", "42", "PERSON");
      assertEquals("Record 42 not found in PERSON.", e.getMessage());
   }

   @Test
   public void keyBeforeAColonWithoutSpaceIsStrippedWhenTheTextHoldsAColonAndSpace() {
      String msg = "XMLWRITER_CREATE:Cannot create FndXmlWriter: &1";
      // Here the key ends at a colon with no space, so the later ': ' inside the text must not be
      // taken as the key separator.
      assertEquals("Cannot create FndXmlWriter: boom", FndTranslation.translate(msg, "boom"));
      assertEquals("XMLWRITER_CREATE", FndTranslation.getTextId(msg));
      assertEquals("Cannot create FndXmlWriter: boom", new FndTranslatableText(msg).translate("boom"));
      // With no key, a colon-space in plain text is kept as it is.
      assertEquals("Plain text: boom", FndTranslation.translate("Plain text: &1", "boom"));
   }

   @Test
   public void translatableTextFormatsParameters() {
      FndTranslatableText text = new FndTranslatableText("BADVALUE", "Value &1 is not valid for &2", null);
      assertEquals("Value x is not valid for CODE", new ApplicationException(text, "x", "CODE").getMessage());
   }

   @Test
   public void nullParameterIsRemovedAndUnknownPlaceholderKept() {
      // IfsRuntimeException always passes five parameters, unset ones as null.
      IfsRuntimeException e = new IfsRuntimeException("Failed [&1] at &2 &6", "step");
      // &2 gets a null parameter and becomes empty, which leaves two spaces; &6 has no parameter
      // and stays literally.
      assertEquals("Failed [step] at  &6", e.getMessage());
   }

   @Test
   public void firstFiveOfMoreParametersAreKept() {
      IfsRuntimeException e = new IfsRuntimeException("&1 &2 &3 &4 &5 &6", "a", "b", "c", "d", "e", "f");
      assertEquals("a b c d e &6", e.getMessage());
   }

   @Test
   public void placeholderNumberTakesAllItsDigits() {
      String[] p = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j"};
      // &10 is read as placeholder ten, giving j, and not as &1 followed by the digit 0.
      assertEquals("j a", FndTranslation.translate("&10 &1", p));
      assertEquals("j a", new FndTranslatableText("&10 &1").translate(p));
   }
}
