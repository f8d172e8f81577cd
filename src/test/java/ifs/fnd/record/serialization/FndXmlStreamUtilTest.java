/*
 * Runs FndXmlStreamUtil.main on an input and an output path, then checks that the written file
 * parses to a DOM equal to the input. The parse helper builds a namespace-aware document and
 * normalizes it before the two trees are compared. The second test repeats the copy with the
 * default log level at TRACE, and resets it to UNDEFINED in a finally block so other tests are
 * unaffected.
 */
package ifs.fnd.record.serialization;

import static org.junit.Assert.assertTrue;

import ifs.fnd.log.LogMgr;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class FndXmlStreamUtilTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private static Document parse(File f) throws Exception {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      Document doc = factory.newDocumentBuilder().parse(f);
      doc.normalizeDocument();
      return doc;
   }

   @Test
   public void mainCopiesDocument() throws Exception {
      File in = tmp.newFile("in.xml");
      File out = new File(tmp.getRoot(), "out.xml");
      // The input covers a prefixed namespace, attributes, an escaped ampersand, a non-ASCII
      // letter, an unprefixed child and an empty element.
      String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
         + "<p:order xmlns:p=\"urn:test\" id=\"7\" state=\"new\">\n"
         + "  <p:line no=\"1\"><text>Bolt &amp; nut</text><qty>3</qty></p:line>\n"
         + "  <p:line no=\"2\"><text>Gr\u00fcn</text><empty/></p:line>\n"
         + "</p:order>";
      Files.write(in.toPath(), xml.getBytes(StandardCharsets.UTF_8));

      FndXmlStreamUtil.main(new String[] {in.getPath(), out.getPath()});

      // isEqualNode compares names, namespaces, attributes and children, including whitespace
      // text, so the copy must keep all of them.
      assertTrue(parse(in).isEqualNode(parse(out)));
   }

   @Test
   public void mainWritesTheDocumentWithTraceOn() throws Exception {
      File in = tmp.newFile("in.xml");
      File out = new File(tmp.getRoot(), "out.xml");
      Files.write(in.toPath(), "<order><line no=\"1\"/></order>".getBytes(StandardCharsets.UTF_8));
      LogMgr.setDefaultLevel(LogMgr.translateLogLevel("TRACE"));
      try {
         FndXmlStreamUtil.main(new String[] {in.getPath(), out.getPath()});
      } finally {
         // Runs even when main throws, so the TRACE level never leaks into later tests.
         LogMgr.setDefaultLevel(LogMgr.UNDEFINED);
      }
      assertTrue(parse(in).isEqualNode(parse(out)));
   }
}
