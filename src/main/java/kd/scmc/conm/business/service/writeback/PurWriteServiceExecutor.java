/*
 * Binds the contract write-back to purchase contracts: payments add to the paid total, and
 * prepayment plan lines also add to the prepaid total.
 */
package kd.scmc.conm.business.service.writeback;

import kd.bos.dataentity.resource.ResManager;

/**
 * 付款金额反写采购合同：已付金额、付款计划已付金额、已预付金额
 */
public class PurWriteServiceExecutor extends ContractAmountWriteExecutor {

    public PurWriteServiceExecutor() {
        super("conm_purcontract", "paidallamount", "paidpreallamount", ResManager.loadKDString("反写采购合同时，币种不一致。",
            "PurWriteServiceExecutor_0", "scmc-conm-business", new Object[0]));
    }
}
