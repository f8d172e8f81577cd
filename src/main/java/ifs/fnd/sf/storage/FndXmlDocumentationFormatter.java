/*
 * Builds plain-text documentation from an RTF term definition and a technical description. The RTF
 * is parsed to text with the Swing RTF editor kit and trimmed, then joined to the description,
 * which gets a fixed prefix.
 */
package ifs.fnd.sf.storage;

import ifs.fnd.base.ParseException;
import ifs.fnd.util.Str;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * Generates XML documentation text by combining the RTF term definition
 * and the manually inserted documentation text.
 */
public final class FndXmlDocumentationFormatter
{
   private FndXmlDocumentationFormatter()
   {
   }


   public static String formatDocumentationText( String termDef, String def )
      throws ParseException
   {
      String termPart = Str.isEmpty(termDef) ? "" : rtfToText(termDef).trim();
      String definitionPart = Str.isEmpty(def) ? "" : "Technical Description: "+def;

      String midPart = "";
      if (!Str.isEmpty(termPart) && !Str.isEmpty(definitionPart)) {
         // Joins with ". " unless the term text already ends in a period, so "Order no" and "Key"
         // give "Order no. Technical Description: Key"; when either part is empty, no separator is
         // added.
         midPart = termPart.endsWith(".") ? " " : ". ";
      }
      return termPart + midPart + definitionPart;
   }


   public static String rtfToText( String rtf )
      throws ParseException
   {
      try {
         RTFEditorKit kit = new RTFEditorKit();
         Document doc = kit.createDefaultDocument();
         Reader reader = new StringReader( rtf );
         kit.read( reader, doc, 0 );
         String plainText = doc.getText( 0, doc.getLength() );
         // If parsing yields no text, the input string is returned unchanged.
         return Str.isEmpty(plainText) ? rtf : plainText;
      }
      catch (IOException | BadLocationException x) {
         throw new ParseException( x, "XML_DOC_RTF2TXT: Error while converting RTF documentation to text: &1", x.getMessage());
      }
   }
}
