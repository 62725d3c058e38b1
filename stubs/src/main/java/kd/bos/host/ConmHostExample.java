// Stand-in for the host platform's part: saves a little data and calls the module's services as the platform does.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.conm.mservice.PurConmServiceImpl;
import kd.scmc.conm.mservice.upgrade.PurContractRowNumUpGrade;

public class ConmHostExample {

    public static void main(String[] args) throws Exception {
        RequestContext.get().setCurrUserId(1L);
        DynamicObject currency = save("bd_currency", 1L, "amtprecision", 2);
        DynamicObject box = save("bd_measureunits", 11L, "precision", 2, "precisionaccount", "1");
        DynamicObject pcs = save("bd_measureunits", 12L, "precision", 0, "precisionaccount", "1");
        DynamicObject material = save("bd_material", 21L, "masterid", 21L);
        // 1 box = 12 pcs
        save("bd_measureunitconv", 22L, "material", material, "measureunit", box, "desmuid", pcs,
            "numerator", new BigDecimal(12), "denominator", BigDecimal.ONE);
        DynamicObject supplier = save("bd_supplier", 31L, "masterid", 31L);

        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("conm_purcontract");
        contract.set("id", 100L);
        contract.set("billno", "PC-0001");
        contract.set("supplier", supplier);
        contract.set("settlecurrency", currency);
        DynamicObject entry = contract.getDynamicObjectCollection("billentry").addNew();
        set(entry, "id", 101L, "seq", 1, "material", material, "unit", box, "baseunit", pcs, "entrysettleorg", 41L,
            "qty", new BigDecimal(10), "baseqty", new BigDecimal(120), "amountandtax", new BigDecimal(1200));
        set(contract.getDynamicObjectCollection("payentry").addNew(), "id", 102L, "payamount", new BigDecimal(1200));
        SaveServiceHelper.save(new DynamicObject[] {contract});
        DB.executeBatch(DBRoute.of("scm"), "insert into t_conm_purcontractentry (fid, fentryid, fseq) values (?, ?, ?)",
            Collections.singletonList(new Object[] {100L, 101L, 1}));
        DB.executeBatch(DBRoute.of("scm"),
            "insert into t_conm_purcontractentry_r (fentryid, fpayablepriceqty, fpayablebaseqty, fpayableamount) values (?, 0, 0, 0)",
            Collections.singletonList(new Object[] {101L}));

        // AP verification of 30 pcs, amount 300, against the contract entry
        Map<String, Object> verification = new HashMap<>();
        verification.put("conbillid", 100L);
        verification.put("conbillentryid", 101L);
        verification.put("apsettleorgid", 41L);
        verification.put("baseqty", new BigDecimal(30));
        verification.put("amount", new BigDecimal(300));
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(verification);
        CommonParam param = new CommonParam();
        param.put("method", "wbPurContAp");
        param.put("list", list);
        System.out.println("wbPurContAp: " + new PurConmServiceImpl().execute(param, null));
        Row payable = first("select fpayablepriceqty, fpayablebaseqty, fpayableamount from t_conm_purcontractentry_r where fentryid = 101");
        System.out.println("payable qty (box) " + plain(payable.getBigDecimal("fpayablepriceqty"))
            + ", payable base qty (pcs) " + plain(payable.getBigDecimal("fpayablebaseqty"))
            + ", payable amount " + plain(payable.getBigDecimal("fpayableamount")));

        System.out.println("row number upgrade success: "
            + new PurContractRowNumUpGrade().beforeExecuteSqlWithResult("1.0", "1", "scm", null).isSuccess());
        System.out.println("entry row number " + first("select frownum from t_conm_purcontractentry where fentryid = 101").getString("frownum"));
    }

    private static DynamicObject save(String entity, Long id, Object... namesAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        set(obj, "id", id);
        set(obj, namesAndValues);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    private static void set(DynamicObject obj, Object... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            obj.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
    }

    private static Row first(String sql) {
        try (DataSet rows = DB.queryDataSet("ConmHostExample", DBRoute.of("scm"), sql)) {
            return rows.next();
        }
    }

    private static String plain(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }
}
