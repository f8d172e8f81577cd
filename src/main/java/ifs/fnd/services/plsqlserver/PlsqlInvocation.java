/*
 * Defines a PLSQL_SERVER record that carries a system name, a user-session flag and a transaction
 * id with a CommandArray. This lets one record hold an ordered sequence of Command entries. The
 * constructor registers the four attributes with the view. newInstance and newRecord both return a
 * fresh empty record, which PlsqlInvocationArray uses to create or parse elements.
 */
package ifs.fnd.services.plsqlserver;

import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAlpha;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndBoolean;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndText;
import ifs.fnd.record.FndView;

public class PlsqlInvocation extends FndView
{
   /**
    * Public, like the metadata in AuthorizationInfo, so other classes can refer to this record
    * type directly.
    */
   public static final FndRecordMeta viewMeta = new FndRecordMeta("PLSQL_SERVER", "PLSQL_INVOCATION");

   /**
    * SYSTEM_NAME and USER_SESSION repeat the names and arguments used in AuthorizationInfo. Each
    * meta here is still its own object tied to this view's metadata.
    */
   private static final FndAttributeMeta systemNameMeta = new FndAttributeMeta(viewMeta,
               "SYSTEM_NAME", null, 0, 50);
   private static final FndAttributeMeta userSessionMeta = new FndAttributeMeta(viewMeta,
               "USER_SESSION");
   private static final FndAttributeMeta transactionIdMeta = new FndAttributeMeta(viewMeta,
               "TRANSACTION_ID", null, 0, 200);
   private static final FndAttributeMeta commandsMeta = new FndAttributeMeta(viewMeta,
               "COMMANDS");

   public final FndAlpha             systemName        = new FndAlpha(systemNameMeta);
   public final FndBoolean           userSession       = new FndBoolean(userSessionMeta);
   /**
    * transactionId is an FndText, while systemName is an FndAlpha, although both metas are built
    * with null, 0 and a numeric limit.
    */
   public final FndText              transactionId     = new FndText(transactionIdMeta);
   public final CommandArray         commands          = new CommandArray(commandsMeta);

   public PlsqlInvocation()
   {
      super(viewMeta);

      this.add(systemName);
      this.add(userSession);
      this.add(transactionId);
      this.add(commands);
   }

   public FndAbstractRecord newInstance()
   {
      return new PlsqlInvocation();
   }

   public static PlsqlInvocation newRecord()
   {
      return new PlsqlInvocation();
   }
}
