/*
 * Defines TestDocument, an LU wrapper view over TEST_DOCUMENT with the package TEST_DOCUMENT_API,
 * used by the save and wrapper tests. Static metas describe the four columns and the DOC_NO key.
 * The constructor adds each instance's attributes in a fixed order, and the copy methods build new
 * documents and TestOrder.Array lists of them.
 */
package ifs.fnd.sf.storage;

import ifs.fnd.base.ApplicationException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndBinary;
import ifs.fnd.record.FndCompoundReferenceMeta;
import ifs.fnd.record.FndLUWrapperView;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndText;

/**
 * An LU wrapper view with a long text and a binary attribute (table in test_document.sql).
 */
public class TestDocument extends FndLUWrapperView {
   /**
    * Every column is both persistent and queryable.
    */
   private static final int COLUMN = FndAttributeMeta.PERSISTENT | FndAttributeMeta.QUERYABLE;

   public static final FndRecordMeta viewMeta = new FndRecordMeta("TEST", "TESTDOCUMENT", "TEST_DOCUMENT", "TEST_DOCUMENT", "TestDocument", "TEST_DOCUMENT_API");
   private static final FndAttributeMeta DOC_NO = new FndAttributeMeta(viewMeta, "DOC_NO", "DOC_NO", COLUMN);
   private static final FndAttributeMeta TITLE = new FndAttributeMeta(viewMeta, "TITLE", "TITLE", COLUMN);
   private static final FndAttributeMeta NOTE = new FndAttributeMeta(viewMeta, "NOTE", "NOTE", COLUMN);
   private static final FndAttributeMeta IMAGE = new FndAttributeMeta(viewMeta, "IMAGE", "IMAGE", COLUMN);
   /**
    * The key lists DOC_NO alone and refers back to this view's own meta.
    */
   private static final FndCompoundReferenceMeta KEY = new FndCompoundReferenceMeta(viewMeta, "TEST_DOCUMENT_KEY", new FndAttributeMeta[] {DOC_NO}, viewMeta, true);

   public final FndText docNo = new FndText(DOC_NO);
   public final FndText title = new FndText(TITLE);
   /**
    * FndText.CLOB makes note a long text; the LOB test writes 40000 characters into it and reads
    * them back.
    */
   public final FndText note = new FndText(NOTE, FndText.CLOB);
   public final FndBinary image = new FndBinary(IMAGE);
   /**
    * The key reference reuses TestOrder.Ref and holds the docNo attribute.
    */
   public final TestOrder.Ref primaryKey = new TestOrder.Ref(KEY, docNo);

   public TestDocument() {
      super(viewMeta);
      add(docNo);
      add(title);
      add(note);
      add(image);
      add(primaryKey);
   }

   public TestDocument(String docNo) throws ApplicationException {
      this();
      // this() runs first so that docNo already exists when its value is set.
      this.docNo.setValue(docNo);
   }

   @Override
   public FndAbstractRecord newInstance() {
      return new TestDocument();
   }

   @Override
   public FndAbstractArray newArrayInstance() {
      // Arrays of documents are TestOrder.Array lists with a TestDocument template; the tests cast
      // bulk and query results to that type.
      return new TestOrder.Array(new TestDocument());
   }
}
