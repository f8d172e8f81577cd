package ifs.fnd.sf.storage;

import ifs.fnd.internal.FndAttributeInternals;
import org.junit.Test;
import standin.oracle.OracleStandIn;
import standin.oracle.PlsqlCall;
import standin.oracle.StandInContext;

public class ZzBatchLuScratchTest {
   @Test
   public void show() throws Exception {
      OracleStandIn.get().runScript("ifs/fnd/sf/storage/test_order.sql");
      StandInContext.open("alain");
      PlsqlCall.register("declare tmpinfo_ .*", c -> { System.out.println("BLOCK>>" + c.group(0) + "<<"); for (int i = 1; i < 6; i++) System.out.println(i + "=" + c.in(i)); c.set(3, "INFO\u001Fdone\u001E"); });
      TestOrder value = new TestOrder();
      value.customerNo.setValue("C2");
      TestOrder.Line lv = new TestOrder.Line();
      lv.item.setValue("X");
      FndAttributeInternals.internalAdd(value.lines, lv);
      TestOrder cond = new TestOrder();
      cond.addCondition(cond.orderNo.createLikeCondition("O%"));
      TestOrder.Line lc = new TestOrder.Line();
      lc.addCondition(lc.lineNo.createEqualCondition(1L));
      FndAttributeInternals.internalAdd(cond.lines, lc);
      new FndEntityHandler() { }.batchSave(value, cond, null);
      TestOrder rv = new TestOrder();
      rv.setState(ifs.fnd.record.FndRecordState.REMOVED_RECORD);
      TestOrder rc = new TestOrder();
      rc.addCondition(rc.orderNo.createEqualCondition("O3"));
      new FndEntityHandler() { }.batchSave(rv, rc, null);
   }
}
