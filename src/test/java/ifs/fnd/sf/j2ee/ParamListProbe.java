package ifs.fnd.sf.j2ee;

import ifs.fnd.base.FndContext;
import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttributeMeta;
import ifs.fnd.record.FndInteger;
import ifs.fnd.record.FndRecordMeta;
import ifs.fnd.record.FndView;
import ifs.fnd.remote.j2ee.FndRecordResultWrapper;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;

/**
 * A test handler of the application's module whose operation CountUsers takes a parameter list
 * view with a return value only, so nothing goes in.
 */
@Stateless(name = "ParamListProbe")
@LocalBean
public class ParamListProbe implements FndActivityLocal
{
   public static class Count extends FndView
   {
      public static final FndRecordMeta META = new FndRecordMeta("TEST", "COUNT_USERS").setParameterListView().setViewClassName(Count.class.getName());
      public final FndInteger count = new FndInteger(new FndAttributeMeta("COUNT", FndAttributeMeta.RETURN_VALUE));

      public Count()
      {
         super(META);
         add(count);
      }

      @Override
      public FndAbstractRecord newInstance()
      {
         return new Count();
      }
   }

   public FndRecordResultWrapper countUsers(Count params, FndContext ctx)
   {
      params.count.setValue(3);
      return new FndRecordResultWrapper(params, ctx);
   }
}
