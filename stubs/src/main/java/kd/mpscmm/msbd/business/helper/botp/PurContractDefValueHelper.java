// Stand-in for the supply-chain base application's purchase-contract defaults: saved, valid, signature and confirm statuses.
package kd.mpscmm.msbd.business.helper.botp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PurContractDefValueHelper {

    public static void batchSetPurContractDefValue(List<DynamicObject> bills) {
        // billstatus A saved, validstatus A not yet valid, signstatus F not signed, confirmstatus A unconfirmed
        ContractDefValueHelper.setEmpty(bills, new String[][] {{"billstatus", "A"}, {"validstatus", "A"},
            {"signstatus", "F"}, {"confirmstatus", "A"}});
    }
}
