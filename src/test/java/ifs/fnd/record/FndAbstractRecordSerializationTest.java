package ifs.fnd.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ifs.fnd.base.FndContext;
import ifs.fnd.record.serialization.FndBufferUtil;
import ifs.fnd.record.serialization.FndTokenReader;
import ifs.fnd.remote.FndRemoteContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FndAbstractRecordSerializationTest
{
   @Before
   public void setUp()
   {
      FndContext.setCurrentContext(new FndRemoteContext());
   }

   @After
   public void tearDown()
   {
      FndContext.clearCurrentContext();
   }

   @Test
   public void nestedRecordKeepsItsOwnStateActionAndIdentity() throws Exception
   {
      FndRecord top = new FndRecord("TOP");
      FndRecord sub = new FndRecord("SUB");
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
      assertNull(parsed.getIdentity());
      assertFalse(parsed.isDefaulting());
      assertTrue(parsed.isRemoveAllowed());
   }

   @Test
   public void untypedNullValueStaysNull() throws Exception
   {
      FndRecord rec = new FndRecord("R");
      rec.parse(new FndTokenReader("\u001b\u0018DATA\u0017R\u001b\u0018X\u0016Q\u0014\u0018Y\u0016Q\u0013\u001a\u001a"));
      assertTrue(rec.getAttribute("X").isSet() && rec.getAttribute("X").isNull());
      assertFalse(rec.getAttribute("Y").isSet());
   }

   @Test
   public void javaSerializationReadsWhatItWritesWhenTheBodyTypeIsXml() throws Exception
   {
      FndContext.getCurrentContext().parse(new FndTokenReader("\u001b\u0018BODY_TYPE\u0015XML\u001a"));
      assertEquals(1, FndContext.getCurrentExternalBodyType());
      FndRecord rec = new FndRecord("R");
      rec.add("NAME", "Anna");
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes))
      {
         out.writeObject(rec);
      }
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
      {
         assertEquals("Anna", ((FndRecord)in.readObject()).getAttribute("NAME").toString());
      }
   }
}
