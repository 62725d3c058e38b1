/*
 * Writes payment or receipt amounts back onto contracts of the entity a subclass names. execute
 * drops items without a contract id or with a null or zero amount, then loads the remaining
 * contracts in one batch. For each item it checks the currency and adds the amount to the head
 * total. When the item names a payment-plan entry, it also adds the amount to that entry's paid
 * amount, and to the head prepaid total if the entry is a prepayment. All contracts are saved
 * together at the end, so a currency mismatch throws before anything is saved.
 */
package kd.scmc.conm.business.service.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 付款/收款金额反写合同：单头累计金额、付款计划已付金额及预付款累计金额
 */
public abstract class ContractAmountWriteExecutor {

    private final String contractEntity;

    private final String totalField;

    private final String prepayField;

    private final String currencyMismatchMsg;

    protected ContractAmountWriteExecutor(String contractEntity, String totalField, String prepayField, String currencyMismatchMsg) {
        this.contractEntity = contractEntity;
        this.totalField = totalField;
        this.prepayField = prepayField;
        this.currencyMismatchMsg = currencyMismatchMsg;
    }

    /**
     * @param list { mainbillid 合同id, mainbillentryid 付款计划分录id, paidamount 金额(退款为负), currencyid 币种id}
     */
    public void execute(List<Map<String, Object>> list) {
        List<Map<String, Object>> items = new ArrayList<>(list.size());
        // A set lets several items for one contract load it only once, while each item still adds
        // its own amount.
        Set<Object> ids = new HashSet<>(list.size());
        for (Map<String, Object> item : list) {
            BigDecimal paidAmount = (BigDecimal) item.get("paidamount");
            // Zero amounts are skipped, so they neither reach the currency check nor cause their
            // contract to be loaded.
            if (item.get("mainbillid") == null || paidAmount == null || paidAmount.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            items.add(item);
            ids.add(item.get("mainbillid"));
        }
        if (items.isEmpty()) {
            return;
        }
        DynamicObject[] contracts = BusinessDataServiceHelper.load(ids.toArray(),
            BusinessDataServiceHelper.newDynamicObject(contractEntity).getDynamicObjectType());
        Map<Object, DynamicObject> contractMap = new HashMap<>(contracts.length);
        for (DynamicObject contract : contracts) {
            contractMap.put(contract.getPkValue(), contract);
        }
        for (Map<String, Object> item : items) {
            DynamicObject contract = contractMap.get(item.get("mainbillid"));
            // Ids that no longer load are skipped without error.
            if (contract == null) {
                continue;
            }
            Long currencyId = (Long) item.get("currencyid");
            // The Long is unboxed here, so the ids are compared by value, and a missing currency
            // id fails the same way as a different one.
            if (currencyId == null || contract.getLong("settlecurrency") != currencyId) {
                throw new KDBizException(currencyMismatchMsg);
            }
            BigDecimal paidAmount = (BigDecimal) item.get("paidamount");
            add(contract, totalField, paidAmount);
            Long planEntryId = (Long) item.get("mainbillentryid");
            // An entry id that is null or matches no plan line leaves only the head total changed.
            for (DynamicObject plan : contract.getDynamicObjectCollection("payentry")) {
                if (planEntryId != null && plan.getLong("id") == planEntryId) {
                    add(plan, "paidamount", paidAmount);
                    if (plan.getBoolean("isprepay")) {
                        add(contract, prepayField, paidAmount);
                    }
                    break;
                }
            }
        }
        // Saving once after the loop keeps every item's changes to a contract on the single object
        // loaded for it.
        SaveServiceHelper.save(contracts);
    }

    private static void add(DynamicObject obj, String field, BigDecimal amount) {
        // Refunds arrive as negative amounts and lower the field through this same addition.
        obj.set(field, obj.getBigDecimal(field).add(amount));
    }
}
