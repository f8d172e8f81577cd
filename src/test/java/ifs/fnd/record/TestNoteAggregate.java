/*
 * Supplies the three hooks FndGenericAggregate needs: the NOTE_PARENT reference over NOTE_REF as
 * the parent key inside each element, a template NOTES.NOTE view holding a NOTE_REF text
 * attribute, and a new aggregate instance. The metas are static, so every instance shares them.
 */
package ifs.fnd.record;

/**
 * The aggregate of the generic aspect "TestNote" that src/test/resources/ifs-generic-aspect-config.xml
 * gives the package ASPECTTEST.
 */
public class TestNoteAggregate extends FndGenericAggregate
{
   static final FndRecordMeta noteMeta = new FndRecordMeta("NOTES", "NOTE");
   static final FndAttributeMeta refMeta = new FndAttributeMeta(noteMeta, "NOTE_REF", "NOTE_REF", 0, 100);
   static final FndCompoundReferenceMeta parentKeyMeta
      = new FndCompoundReferenceMeta(noteMeta, "NOTE_PARENT", new FndAttributeMeta[] {refMeta});

   @Override
   protected FndCompoundReferenceMeta getParentKeyInElementMeta()
   {
      return parentKeyMeta;
   }

   @Override
   protected FndAbstractRecord getTemplateRecord()
   {
      // Each call builds a new template view, so callers never share or alter one template record.
      FndView note = new FndView(noteMeta);
      note.add(new FndText(refMeta));
      return note;
   }

   @Override
   protected FndAttribute newAttribute(FndAttributeMeta meta)
   {
      return new TestNoteAggregate();
   }
}
