/*
 * Lets a query record read a list of result records from a token stream and write a result array
 * back to one.
 */
package ifs.fnd.record.serialization;

import ifs.fnd.base.ParseException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;

import java.util.List;

public interface FndQueryRecordSerialization
{
   public List<FndAbstractRecord> parseQueryRecord( FndTokenReader in )
      throws ParseException;

   public void formatQueryRecord( FndTokenWriter out,
                                  FndAbstractArray list )
      throws ParseException;
}
