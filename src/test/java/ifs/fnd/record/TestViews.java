/*
 * Defines the views and the context rule that the record and serialization tests share. Person has
 * an attribute of each simple type, an ADDRESS aggregate and a LINES array. Its PERSON_KEY on ID
 * is the parent-side key that LineArray receives, paired in linesMeta with Line's LINE_PARENT
 * reference on PERSON_ID. Each view's newInstance, and each container's newRecord or template,
 * returns the matching class, so parsed and copied records keep their typed fields. sample() fills
 * a Person with values that test the serializers: edge bytes, long non-ASCII text, a null but set
 * attribute and a removed line.
 */
package ifs.fnd.record;

import ifs.fnd.base.ApplicationException;
import ifs.fnd.base.FndContext;
import ifs.fnd.entities.languagecode.LanguageCodeStatusEnumeration;
import ifs.fnd.remote.FndRemoteContext;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

/**
 * Application views used by the record tests: a PERSON with an attribute of every simple type, an
 * ADDRESS aggregate and a LINES array of LINE details; and the client context the tests run in.
 */
public final class TestViews
{
   /**
    * Only static members and nested classes live here, so no instance is ever made.
    */
   private TestViews()
   {
   }

   /**
    * A rule that makes a plain client context the current one for each test, and clears it after.
    */
   public static TestRule remoteContext()
   {
      // ExternalResource runs before ahead of each test and after once it ends, even when the test
      // fails. A context set by one test therefore never carries into the next.
      return new ExternalResource()
      {
         @Override
         protected void before()
         {
            FndContext.setCurrentContext(new FndRemoteContext());
         }

         @Override
         protected void after()
         {
            FndContext.clearCurrentContext();
         }
      };
   }

   public static class Person extends FndPersistentView
   {
      public static final FndRecordMeta viewMeta = new FndRecordMeta("MODTEST", "PERSON", "PERSON_TAB");
      static final FndAttributeMeta idMeta = new FndAttributeMeta(viewMeta, "ID", "ID");
      /**
       * PERSON_KEY covers idMeta alone; the Person constructor puts id into it.
       */
      static final FndCompoundReferenceMeta keyMeta
         = new FndCompoundReferenceMeta(viewMeta, "PERSON_KEY", new FndAttributeMeta[] {idMeta}, viewMeta, true);
      /**
       * linesMeta pairs the child's LINE_PARENT reference with this view's PERSON_KEY. Referring
       * to Line.parentKeyMeta here makes the Line class initialize first.
       */
      static final FndCompoundAttributeMeta linesMeta
         = new FndCompoundAttributeMeta(viewMeta, "LINES", Line.parentKeyMeta, keyMeta);
      static final FndAttributeMeta nameMeta = new FndAttributeMeta(viewMeta, "NAME", "NAME", FndAttributeMeta.MANDATORY);
      static final FndAttributeMeta codeMeta = new FndAttributeMeta(viewMeta, "CODE", "CODE", FndAttributeMeta.UPPER_CASE);
      /**
       * unsetFlag returns an FndAttributeMeta, so FIXED gets UPDATE_ALLOWED cleared inside the
       * field initializer itself.
       */
      static final FndAttributeMeta fixedMeta = new FndAttributeMeta(viewMeta, "FIXED", "FIXED")
         .unsetFlag(FndAttributeMeta.UPDATE_ALLOWED);
      /**
       * From here on the metas give only the view and a name, with no column name or flags.
       */
      static final FndAttributeMeta heightMeta = new FndAttributeMeta(viewMeta, "HEIGHT");
      static final FndAttributeMeta salaryMeta = new FndAttributeMeta(viewMeta, "SALARY");
      static final FndAttributeMeta activeMeta = new FndAttributeMeta(viewMeta, "ACTIVE");
      static final FndAttributeMeta bornMeta = new FndAttributeMeta(viewMeta, "BORN");
      static final FndAttributeMeta wakeUpMeta = new FndAttributeMeta(viewMeta, "WAKE_UP");
      static final FndAttributeMeta createdMeta = new FndAttributeMeta(viewMeta, "CREATED");
      static final FndAttributeMeta pictureMeta = new FndAttributeMeta(viewMeta, "PICTURE");
      static final FndAttributeMeta notesMeta = new FndAttributeMeta(viewMeta, "NOTES");
      static final FndAttributeMeta scoresMeta = new FndAttributeMeta(viewMeta, "SCORES");
      static final FndAttributeMeta statusMeta = new FndAttributeMeta(viewMeta, "STATUS");
      static final FndAttributeMeta guidMeta = new FndAttributeMeta(viewMeta, "GUID");
      static final FndAttributeMeta addressMeta = new FndAttributeMeta(viewMeta, "ADDRESS");

      public final FndInteger id = new FndInteger(idMeta);
      public final FndText name = new FndText(nameMeta);
      public final FndAlpha code = new FndAlpha(codeMeta);
      public final FndText fixed = new FndText(fixedMeta);
      public final FndNumber height = new FndNumber(heightMeta);
      public final FndDecimal salary = new FndDecimal(salaryMeta);
      public final FndBoolean active = new FndBoolean(activeMeta);
      public final FndDate born = new FndDate(bornMeta);
      public final FndTime wakeUp = new FndTime(wakeUpMeta);
      public final FndTimestamp created = new FndTimestamp(createdMeta);
      public final FndBinary picture = new FndBinary(pictureMeta);
      public final FndText notes = new FndText(notesMeta, true);
      public final FndSimpleArray scores = new FndSimpleArray(scoresMeta, FndSimpleArray.LONG);
      public final LanguageCodeStatusEnumeration status = new LanguageCodeStatusEnumeration(statusMeta);
      public final FndGuid guid = new FndGuid(guidMeta);
      public final AddressAggregate address = new AddressAggregate(addressMeta);
      /**
       * The empty braces create an anonymous subclass of FndCompoundReference built on keyMeta.
       */
      public final FndCompoundReference primaryKey = new FndCompoundReference(keyMeta) {};
      /**
       * Field initializers run in textual order, so primaryKey already exists when it is handed to
       * LineArray as the parent-side key.
       */
      public final LineArray lines = new LineArray(linesMeta, primaryKey);

      /**
       * The add calls register the attributes in this order, which sets their order in every
       * format.
       */
      public Person()
      {
         super(viewMeta);
         add(id);
         add(name);
         add(code);
         add(fixed);
         add(height);
         add(salary);
         add(active);
         add(born);
         add(wakeUp);
         add(created);
         add(picture);
         add(notes);
         add(scores);
         add(status);
         add(guid);
         add(address);
         // The two-argument add makes id a member of primaryKey; the next line then adds the key
         // itself to the view.
         add(primaryKey, id);
         add(primaryKey);
         add(lines);
      }

      /**
       * Returning Person, not a plain record, lets copies and parsed rows expose the typed public
       * fields.
       */
      @Override
      public FndAbstractRecord newInstance()
      {
         return new Person();
      }

      /**
       * A new PERSON with every attribute set, an address, a line and a removed line.
       */
      public static Person sample() throws Exception
      {
         // Date(0) is the epoch start. 3600000 ms is one hour later and 86400000 ms is one day
         // later, so the date, time and timestamp all differ.
         Person p = new Person();
         p.id.setValue(7);
         p.name.setValue("Anna");
         p.code.setValue("AB");
         p.height.setValue(1.75);
         p.salary.setValue(new BigDecimal("12345.67"));
         p.active.setValue(true);
         p.born.setValue(new Date(0));
         p.wakeUp.setValue(new Date(3600000));
         p.created.setValue(new Date(86400000));
         // The picture holds zero, 0xff and two control bytes, which a binary encoding must carry
         // unchanged.
         p.picture.setValue(new byte[] {0, 0x1b, 0x15, (byte)0xff});
         StringBuilder notes = new StringBuilder();
         // Each line is "line " plus the index, a space, three non-ASCII letters and a newline.
         // That is 10 fixed characters plus 1 to 4 digits, so 2000 lines total 20000 + 6890 =
         // 26890 characters.
         for (int i = 0; i < 2000; i++)
            notes.append("line ").append(i).append(" \u00e5\u00e4\u00f6\n");
         p.notes.setValue(notes.toString());
         p.scores.setLongArray(new long[] {3, -1, 42});
         p.status.setValue(LanguageCodeStatusEnumeration.Enum.P);
         p.guid.setValue("491EF749131F0611BAB32FA60950B060");
         // FIXED is set to null explicitly, so it is set but null; recordRoundTrip checks that
         // state comes back.
         p.fixed.setNull();
         Address a = new Address();
         a.city.setValue("Lund");
         p.address.setRecord(a);
         p.lines.add(new Line(1, "first"));
         Line removed = new Line(2, "second");
         // The removed state and the cleared remove flag on the second line must both travel
         // through the formats.
         removed.setState(FndRecordState.REMOVED_RECORD);
         removed.setRemoveAllowed(false);
         p.lines.add(removed);
         // The defaulting flag is set last, on the finished record; recordRoundTrip expects it
         // back.
         p.defaulting(true);
         return p;
      }
   }

   public static class Address extends FndView
   {
      public static final FndRecordMeta viewMeta = new FndRecordMeta("MODTEST", "ADDRESS");
      static final FndAttributeMeta cityMeta = new FndAttributeMeta(viewMeta, "CITY");

      public final FndText city = new FndText(cityMeta);

      public Address()
      {
         // A plain view with one CITY text attribute and no key; it is the record type inside
         // AddressAggregate.
         super(viewMeta);
         add(city);
      }

      @Override
      public FndAbstractRecord newInstance()
      {
         return new Address();
      }
   }

   public static class AddressAggregate extends FndAbstractAggregate
   {
      public AddressAggregate(FndAttributeMeta meta)
      {
         super(meta);
      }

      public Address getRecord()
      {
         // The cast holds only while setRecord is the way records get in; the template also
         // produces Address.
         return (Address)internalGetRecord();
      }

      public void setRecord(Address rec)
      {
         internalSetRecord(rec);
      }

      @Override
      protected FndAbstractRecord getTemplateRecord()
      {
         // The parser builds the nested record from this template, so a parsed ADDRESS yields an
         // Address.
         return new Address();
      }

      @Override
      protected FndAttribute newAttribute(FndAttributeMeta meta)
      {
         // The copy is built from the given meta rather than this instance's state.
         return new AddressAggregate(meta);
      }
   }

   public static class Line extends FndPersistentView
   {
      public static final FndRecordMeta viewMeta = new FndRecordMeta("MODTEST", "LINE", "LINE_TAB");
      static final FndAttributeMeta personIdMeta = new FndAttributeMeta(viewMeta, "PERSON_ID", "PERSON_ID");
      static final FndCompoundReferenceMeta parentKeyMeta
         = new FndCompoundReferenceMeta(viewMeta, "LINE_PARENT", new FndAttributeMeta[] {personIdMeta});
      static final FndAttributeMeta noMeta = new FndAttributeMeta(viewMeta, "NO", "NO");
      static final FndAttributeMeta textMeta = new FndAttributeMeta(viewMeta, "TEXT", "TEXT");

      public final FndInteger personId = new FndInteger(personIdMeta);
      public final FndInteger no = new FndInteger(noMeta);
      public final FndText text = new FndText(textMeta);

      public Line()
      {
         super(viewMeta);
         add(personId);
         add(no);
         add(text);
      }

      public Line(long no, String text) throws ApplicationException
      {
         // The no-arg constructor runs first so the attributes are added before values are set;
         // personId stays unset.
         this();
         this.no.setValue(no);
         this.text.setValue(text);
      }

      @Override
      public FndAbstractRecord newInstance()
      {
         return new Line();
      }
   }

   public static class LineArray extends FndAbstractArray
   {
      public LineArray(FndAttributeMeta meta, FndCompoundReference parentKeyInParent)
      {
         super(meta, parentKeyInParent);
      }

      public boolean add(Line line)
      {
         // internalAdd's boolean result is passed on to the caller.
         return internalAdd(line);
      }

      public Line get(int i)
      {
         // The cast holds because newRecord creates Line objects and add accepts only Line.
         return (Line)internalGet(i);
      }

      @Override
      public FndAbstractRecord newRecord()
      {
         // Rows the parser creates are Line instances; recordArrayRoundTrip checks the class.
         return new Line();
      }

      @Override
      protected FndAttribute newAttribute(FndAttributeMeta meta)
      {
         // The copy keeps the same parent-side key as this array.
         return new LineArray(meta, getParentKeyInParent());
      }
   }
}
