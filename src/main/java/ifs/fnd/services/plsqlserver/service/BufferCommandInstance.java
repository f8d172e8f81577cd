package ifs.fnd.services.plsqlserver.service;

import ifs.fnd.buffer.Buffer;

/**
 * A statement with its bind variables in a buffer, as RequestContext.call runs it. The OUT and
 * IN_OUT values are written back into the items of that buffer.
 */
public class BufferCommandInstance extends CommandInstance
{
   /**
    * @param sql the statement, naming its bind variables as ":NAME"
    * @param vars one item per bind variable
    */
   public BufferCommandInstance(String sql, Buffer vars)
   {
      super(sql, vars);
   }
}
