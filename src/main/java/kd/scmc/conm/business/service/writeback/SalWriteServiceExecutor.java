/*
 * Binds the contract write-back to sales contracts: receipts add to the received total, and
 * prepayment plan lines also add to the pre-received total.
 */
package kd.scmc.conm.business.service.writeback;

import kd.bos.dataentity.resource.ResManager;

/**
 * 收款金额反写销售合同：已收金额、收款计划实收金额、累计预收金额
 */
public class SalWriteServiceExecutor extends ContractAmountWriteExecutor {

    public SalWriteServiceExecutor() {
        super("conm_salcontract", "receiptallamount", "prereceiptamount", ResManager.loadKDString("反写销售合同时，币种不一致。",
            "SalWriteServiceExecutor_0", "scmc-conm-business", new Object[0]));
    }
}
