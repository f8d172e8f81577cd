/*
 * A typed list of Command records, used as the commands attribute of PlsqlInvocation. Its
 * accessors forward to FndAbstractArray's internal methods and cast returned records to Command.
 * The protected factories create empty or stream-parsed Command elements and new arrays of this
 * type for a given meta.
 */
package ifs.fnd.services.plsqlserver;

import ifs.fnd.base.ParseException;
import ifs.fnd.record.FndAbstractArray;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.serialization.FndTokenReader;

public class CommandArray extends FndAbstractArray
{
   public CommandArray()
   {
   }

   public CommandArray(FndAttributeMeta meta)
   {
      super(meta);
   }

   public boolean add(Command command)
   {
      return internalAdd(command);
   }

   public void add(int index, Command command)
   {
      internalAdd(index, command);
   }

   public boolean contains(Command command)
   {
      return internalContains(command);
   }

   public Command firstElement()
   {
      // Throws ClassCastException if the base class holds a non-Command record. Every typed entry
      // point here supplies only Command.
      return (Command) internalFirstElement();
   }

   public Command get(int index)
   {
      return (Command) internalGet(index);
   }

   public int indexOf(Command command)
   {
      return internalIndexOf(command);
   }

   public Command lastElement()
   {
      return (Command) internalLastElement();
   }

   public int lastIndexOf(Command command)
   {
      return internalLastIndexOf(command);
   }

   public Command remove(int index)
   {
      return (Command) internalRemove(index);
   }

   public Command set(int index, Command command)
   {
      return (Command) internalSet(index, command);
   }

   public FndAbstractRecord newRecord()
   {
      return Command.newRecord();
   }

   protected FndAbstractRecord newRecord(FndTokenReader stream) throws ParseException
   {
      Command command = Command.newRecord();
      // A ParseException stops here and reaches the caller; no partly parsed Command is returned.
      command.parse(stream);
      return command;
   }

   protected FndAttribute newAttribute(FndAttributeMeta meta)
   {
      return new CommandArray(meta);
   }
}
