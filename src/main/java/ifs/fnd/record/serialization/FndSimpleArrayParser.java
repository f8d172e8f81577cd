/*
 * Converts an array of simple values between a marker-delimited buffer and an XML fragment.
 * Elements are read through a SourceArray when writing and handed to a DestArray when reading.
 * format writes BEGIN, then NAME/VALUE pairs for TYPE and COUNT, then NAME VALUES with a nested
 * BEGIN holding one VALUE or NULL_VALUE marker per element, then two END markers, and parse walks
 * that same layout. For type T and elements "a" and null, the output is BEGIN NAME TYPE VALUE T
 * NAME COUNT VALUE 2 NAME VALUES BEGIN VALUE a NULL END END.
 */
package ifs.fnd.record.serialization;

import ifs.fnd.base.ParseException;

/**
 * Parses and formats a buffer containing an array of simple data types.
 */
public class FndSimpleArrayParser
{
   /**
    * Read side used by format and formatXml: getSize bounds the index passed to formatValue, and a
    * null from formatValue marks a null element.
    */
   public static interface SourceArray 
   {
      public int getSize();
      public String getElementType();
      public String formatValue(int index);
   }
   
   /**
    * Write side fed by parse, in the order the named entries appear in the buffer; a buffer
    * written by format calls setElementType, then setSize, then parseValue with indexes counting
    * up from 0.
    */
   public static interface DestArray
   {
      public void setSize(int count);
      public void setElementType(String elementType) throws ParseException;
      public void parseValue(int index, String value) throws ParseException;
   }
   
   
   
   public byte[] format(SourceArray srcArray) throws ParseException
   {
      int count = srcArray.getSize();

      FndTokenWriter buf = new FndTokenWriter();
      buf.write(FndSerializeConstants.BEGIN_BUFFER_MARKER);
      buf.write(FndSerializeConstants.NAME_MARKER);
      buf.write("TYPE");
      buf.write(FndSerializeConstants.VALUE_MARKER);
      buf.write(srcArray.getElementType());
      buf.write(FndSerializeConstants.NAME_MARKER);
      buf.write("COUNT");
      buf.write(FndSerializeConstants.VALUE_MARKER);
      buf.write(String.valueOf(count));
      buf.write(FndSerializeConstants.NAME_MARKER);
      buf.write("VALUES");
      buf.write(FndSerializeConstants.BEGIN_BUFFER_MARKER);
      // The loop runs from 0 to getSize()-1, so COUNT always matches the number of element markers
      // written; an empty array yields an empty nested BEGIN/END pair.
      for (int i=0;i<count;i++) {
         String value = srcArray.formatValue(i);
         if (value==null)
            buf.write(FndSerializeConstants.NULL_VALUE_MARKER);
         else {
            buf.write(FndSerializeConstants.VALUE_MARKER);
            buf.write(value);
         }
      }

      // The first END closes the VALUES list and the second closes the outer buffer.
      buf.write(FndSerializeConstants.END_BUFFER_MARKER);
      buf.write(FndSerializeConstants.END_BUFFER_MARKER);
      return buf.getByteBuffer();
   }


   public void parse(byte[] buf, DestArray destArray) throws ParseException
   {
      // A null buffer leaves destArray untouched instead of failing.
      if (buf == null)
         return;

      FndTokenReader t = new FndByteArrayTokenReader(buf);

      t.matchDelimiter(FndSerializeConstants.BEGIN_BUFFER_MARKER);
      // Each pass consumes one named entry. A name other than TYPE, COUNT or VALUES is read and
      // skipped with no value consumed, so the next delimiter must then be another NAME or the
      // closing END.
      for(char delim=t.getDelimiter();delim!=FndSerializeConstants.END_BUFFER_MARKER;delim=t.getDelimiter())
      {
         if (delim != FndSerializeConstants.NAME_MARKER)
            throw new ParseException("Error in FndSimpleArrayParser.parse(): Expecting NAME_MARKER but found character code " + (int)delim);

         String n = t.getToken();

         if ("TYPE".equals(n)) {
            t.matchDelimiter(FndSerializeConstants.VALUE_MARKER);
            destArray.setElementType(t.getToken());
         }

         if ("COUNT".equals(n)) {
            t.matchDelimiter(FndSerializeConstants.VALUE_MARKER);
            // A COUNT that is not a decimal integer makes Integer.parseInt throw
            // NumberFormatException, not ParseException.
            destArray.setSize(Integer.parseInt(t.getToken()));
         }
         
         if ("VALUES".equals(n))
         {
            t.matchDelimiter(FndSerializeConstants.BEGIN_BUFFER_MARKER);
            
            // The index counts the markers actually present, rising for each VALUE and NULL marker
            // alike, and is not checked against COUNT.
            int i=0;
            for(delim=t.getDelimiter();delim!=FndSerializeConstants.END_BUFFER_MARKER;delim=t.getDelimiter())
            {
               if (delim == FndSerializeConstants.VALUE_MARKER)
               {
                  String value = t.getToken();
                  destArray.parseValue(i++, value);
               }
               else if (delim == FndSerializeConstants.NULL_VALUE_MARKER)
                  destArray.parseValue(i++, null);
               else
               {
                  throw new ParseException("Error in FndSimpleArrayParser.parse(): Expecting END_BUFFER_MARKER, VALUE_MARKER or NULL_VALUE_MARKER but found character code " + (int)delim );
               }
            }
         }
      }
   }
   

   
   public void formatXml(FndXmlSerializer xml, SourceArray srcArray, String name, boolean dirty) throws ParseException
   {
      FndXmlElementAttributeList attr2 = null;
      FndXmlElementAttributeList attrs = new FndXmlElementAttributeList();
      
      // The dirty attribute is written only when the caller marks the array dirty and the
      // serializer has FLAG_DIRTY_INFO set.
      if (dirty && xml.isFlagSet(FndXmlSerializer.FLAG_DIRTY_INFO))
         attrs.add("ifsrecord:dirty", "true");
      
      int count = srcArray.getSize();
      attrs.add("elementType", srcArray.getElementType());
      attrs.add("elementCount", String.valueOf(count) );

      xml.startElement(name,attrs);
      xml.newLine();
      for (int i = 0; i < count; i += 1) {
         String val = srcArray.formatValue(i);
         if (val == null) {
            // One nil attribute list is built on the first null and reused for later nulls, each
            // written as an empty VALUE element with xsi:nil="1".
            if(attr2 == null)
            {
               attr2 = new FndXmlElementAttributeList();
               attr2.add( "xsi:nil", "1" );
            }
            xml.addElement( "VALUE", attr2);
            xml.newLine(); 
         }
         else {
            xml.startElement("VALUE");
            // Values are escaped through encode before being appended; the element name itself is
            // written as given.
            xml.append(xml.encode(val));
            xml.endElement("VALUE");
            xml.newLine();
         }
      }
      xml.endElement(name);
      xml.newLine();
   }
}
