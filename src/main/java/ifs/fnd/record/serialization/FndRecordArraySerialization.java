/*
 * Contract for objects reading their array contents from token readers and writing them to token
 * writers.
 */
package ifs.fnd.record.serialization;

import ifs.fnd.base.ParseException;

public interface FndRecordArraySerialization
{
   public void parseRecordArray( FndTokenReader in )
      throws ParseException;

   public void formatRecordArray( FndTokenWriter out )
      throws ParseException;
}
