/*
 * Covers the record base class through a test person view and its address and line details. It
 * checks Java serialization, buffer round trips of nested records and untyped nulls, mandatory and
 * upper-case validation, an invalid record carried in an exception, deep cloning, diffs,
 * assignment and view transformation. Most checks format records with the buffer utility and
 * compare the bytes, so a difference anywhere in the encoded state shows up.
 */
package ifs.fnd.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.SystemException;
import ifs.fnd.base.ValidationException;
import ifs.fnd.record.TestViews.Address;
import ifs.fnd.record.TestViews.Line;
import ifs.fnd.record.TestViews.Person;
import ifs.fnd.record.serialization.FndBufferUtil;
import ifs.fnd.record.serialization.FndTokenReader;
import ifs.fnd.record.serialization.FndUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class FndAbstractRecordTest
{
   @Rule
   public final TestRule context = TestViews.remoteContext();

   @Test
   public void externalizableRoundTrip() throws Exception
   {
      // Sets BODY_TYPE to XML in the context from a one-item buffer before serializing.
      FndContext.getCurrentContext().parse(new FndTokenReader("\u001b\u0018BODY_TYPE\u0015XML\u001a"));
      Person p = Person.sample();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes))
      {
         out.writeObject(p);
      }
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
      {
         Person q = (Person)in.readObject();
         // Comparing formatted bytes checks every attribute value and state at once.
         assertArrayEquals(FndBufferUtil.formatRecord(p), FndBufferUtil.formatRecord(q));
      }
   }

   @Test
   public void nestedRecordKeepsItsOwnStateActionAndIdentity() throws Exception
   {
      FndRecord top = new FndRecord("TOP");
      FndRecord sub = new FndRecord("SUB");
      // The sub-record gets non-default state, defaulting, removal and identity values, so the
      // checks can tell whether values leak between parent and child.
      sub.setState(FndRecordState.MODIFIED_RECORD);
      sub.defaulting(true);
      sub.setRemoveAllowed(false);
      sub.setIdentity("ID-7");
      top.addRecord(sub);

      FndRecord parsed = new FndRecord("TOP");
      FndBufferUtil.parseRecord(FndBufferUtil.formatRecord(top), parsed);
      FndAbstractRecord parsedSub = parsed.getRecord("SUB");
      assertEquals(FndRecordState.MODIFIED_RECORD, parsedSub.getState());
      assertTrue(parsedSub.isDefaulting());
      assertFalse(parsedSub.isRemoveAllowed());
      assertEquals("ID-7", parsedSub.getIdentity());
      // The parent keeps its defaults: no identity, not defaulting, removal allowed.
      assertNull(parsed.getIdentity());
      assertFalse(parsed.isDefaulting());
      assertTrue(parsed.isRemoveAllowed());
   }

   @Test
   public void untypedNullValueStaysNull() throws Exception
   {
      FndRecord rec = new FndRecord("R");
      // The encoded record gives X and Y different endings; the assertions require X to be set
      // with a null value and Y to stay unset.
      rec.parse(new FndTokenReader("\u001b\u0018DATA\u0017R\u001b\u0018X\u0016Q\u0014\u0018Y\u0016Q\u0013\u001a\u001a"));
      assertTrue(rec.getAttribute("X").isSet() && rec.getAttribute("X").isNull());
      assertFalse(rec.getAttribute("Y").isSet());
   }

   /**
    * Builds a person that passes validation: it has the mandatory NAME and an upper-case CODE.
    */
   private static Person valid() throws Exception
   {
      Person p = new Person();
      p.name.setValue("Anna");
      p.code.setValue("AB");
      return p;
   }

   /**
    * Runs either the mandatory-only check or the full validation and returns the
    * ValidationException, failing the test if none is thrown.
    */
   private static ValidationException validationError(Person p, boolean mandatoryOnly)
   {
      try
      {
         if (mandatoryOnly)
            p.validateMandatory();
         else
            p.validate();
      }
      catch (ValidationException e)
      {
         return e;
      }
      fail("no ValidationException");
      // fail always throws; this return only satisfies Java's rule that a non-void method ends
      // with a value.
      return null;
   }

   @Test
   public void validation() throws Exception
   {
      Person p = valid();
      p.validate();
      p.validateMandatory();
      assertTrue(p.isValid());

      // A new person has no NAME, so the mandatory check alone already fails.
      assertEquals("MODTEST.PERSON.NAME must have a value", validationError(new Person(), true).getMessage());

      p = valid();
      p.code.setValue("ab");
      assertEquals("The value 'ab' of MODTEST.PERSON.CODE must be in upper case", validationError(p, false).getMessage());

      p = valid();
      // In query state, setting FIXED moves the record to modified, and full validation then
      // rejects the change to that attribute.
      p.setState(FndRecordState.QUERY_RECORD);
      p.fixed.setValue("changed");
      assertEquals(FndRecordState.MODIFIED_RECORD, p.getState());
      assertEquals("Attribute FIXED may not be updated", validationError(p, false).getMessage());
   }

   @Test
   public void invalidRecordTravelsAsExtraInfo() throws Exception
   {
      Person p = valid();
      p.code.setValue("ab");
      // validate(false) records the error on the record instead of throwing, so isValid turns
      // false and abortIfInvalid throws later.
      p.validate(false);
      assertFalse(p.isValid());
      try
      {
         p.abortIfInvalid();
         fail();
      }
      catch (ValidationException e)
      {
         assertEquals("The value 'ab' of MODTEST.PERSON.CODE must be in upper case", e.getMessage());
         Person q = new Person();
         // The extra info is Base64 text of the formatted record, which keeps the bad value and
         // the error message on the attribute.
         FndBufferUtil.parseRecord(FndUtil.fromBase64Text(e.getExtraInfo()), q);
         assertEquals("ab", q.code.getValue());
         assertEquals(e.getMessage(), q.code.getInvalidValueInfo());
      }
   }

   @Test
   public void cloneGivesAnIndependentCopy() throws Exception
   {
      Person p = Person.sample();
      Person c = (Person)p.clone();
      assertArrayEquals(FndBufferUtil.formatRecord(p), FndBufferUtil.formatRecord(c));
      // Changing the clone's address and line must leave the original's values alone, which shows
      // the details were copied and not shared.
      c.address.getRecord().city.setValue("Oslo");
      c.lines.get(0).text.setValue("changed");
      assertEquals("Lund", p.address.getRecord().city.getValue());
      assertEquals("first", p.lines.get(0).text.getValue());
   }

   @Test
   public void diffMarksOnlyTheChanges() throws Exception
   {
      Person p1 = Person.sample();
      // The base record is in query state, so the unchanged parts of the diff can stay in query
      // state.
      p1.setState(FndRecordState.QUERY_RECORD);
      Person p2 = (Person)p1.clone();
      p2.name.setValue("Bo");
      p2.lines.add(new Line(3, "third"));

      // The diff is modified with only the changed attributes dirty; existing lines keep query
      // state and the added third line is new.
      Person d = (Person)p1.diff(p2);
      assertEquals(FndRecordState.MODIFIED_RECORD, d.getState());
      assertEquals("Bo", d.name.getValue());
      assertTrue(d.name.isDirty());
      assertFalse(d.code.isDirty());
      assertEquals(3, d.lines.size());
      assertEquals(FndRecordState.QUERY_RECORD, d.lines.get(0).getState());
      assertEquals(FndRecordState.NEW_RECORD, d.lines.get(2).getState());

      // A record of another view gives a plain copy in query state.
      assertEquals(FndRecordState.QUERY_RECORD, p1.diff(new Address()).getState());
   }

   @Test
   public void assignCopiesValuesAndState() throws Exception
   {
      Person from = Person.sample();
      from.setState(FndRecordState.MODIFIED_RECORD);
      Person to = new Person();
      to.assign(from);
      assertEquals(FndRecordState.MODIFIED_RECORD, to.getState());
      assertEquals("Anna", to.name.getValue());
      // The binary picture is compared by content.
      assertArrayEquals(from.picture.getValue(), to.picture.getValue());
      try
      {
         to.assign(new Address());
         fail();
      }
      catch (SystemException e)
      {
         // Assigning a record of another type throws, and the message names both records.
         assertEquals("Could not assign ADDRESS to PERSON since record types does not match.", e.getMessage());
      }
   }

   @Test
   public void transformViewCopiesMatchingAndAddsMissingAttributes() throws Exception
   {
      Person from = Person.sample();
      from.setState(FndRecordState.MODIFIED_RECORD);

      Person same = new Person();
      // Into the same view, values are copied with their dirty flags and state, and the target is
      // set to defaulting.
      from.transformView(same);
      assertEquals("Anna", same.name.getValue());
      assertTrue(same.name.isDirty());
      assertEquals(FndRecordState.MODIFIED_RECORD, same.getState());
      assertTrue(same.isDefaulting());

      Address other = new Address();
      other.city.setValue("Lund");
      // Into another view, the target's city is still Lund, and source attributes the address view
      // lacks, such as NAME and LINES, are added to it.
      from.transformView(other);
      assertEquals("Lund", other.city.getValue());
      assertEquals("Anna", other.getAttribute("NAME").toString());
      assertNotNull(other.getAttribute("LINES"));
      assertEquals(FndRecordState.MODIFIED_RECORD, other.getState());
   }
}
