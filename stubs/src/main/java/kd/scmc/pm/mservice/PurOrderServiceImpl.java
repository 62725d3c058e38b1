// Replacement for the purchase-order application's service (scmc/pm/PurOrderService): reads purchase orders from the store.
package kd.scmc.pm.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PurOrderServiceImpl {

    /** One map per order found, with its entries (only the entry ids given, when the set is not empty). */
    public List<Map<String, Object>> queryOverPayParamAndAmount(Map<Long, Set<Long>> orderIdAndEntryIds) {
        List<Map<String, Object>> result = new ArrayList<>();
        DynamicObject[] orders = BusinessDataServiceHelper.load(orderIdAndEntryIds.keySet().toArray(),
            BusinessDataServiceHelper.newDynamicObject("pm_purorderbill").getDynamicObjectType());
        for (DynamicObject order : orders) {
            Set<Long> entryIds = orderIdAndEntryIds.get(order.getPkValue());
            List<Map<String, Object>> entryInfo = new ArrayList<>();
            for (DynamicObject entry : order.getDynamicObjectCollection("billentry")) {
                if (entryIds != null && !entryIds.isEmpty() && !entryIds.contains(entry.getLong("id"))) {
                    continue;
                }
                Map<String, Object> row = new HashMap<>();
                row.put("entryid", entry.getLong("id"));
                row.put("settleorg", entry.getLong("entrysettleorg"));
                row.put("amountandtax", entry.getBigDecimal("amountandtax"));
                if (entry.getLong("conbillid") != 0L) {
                    row.put("conbillid", entry.getLong("conbillid"));
                }
                entryInfo.add(row);
            }
            Map<String, Object> info = new HashMap<>();
            info.put("billid", order.getPkValue());
            info.put("billno", order.getString("billno"));
            info.put("isallowoverpay", order.getBoolean("isallowoverpay"));
            info.put("settlecurrency", order.getLong("settlecurrency"));
            info.put("receivesupplier", order.getLong("receivesupplier"));
            info.put("createtime", order.getDate("createtime"));
            info.put("entryinfo", entryInfo);
            result.add(info);
        }
        return result;
    }
}
