// Stand-in for the supply-chain base application's sales-contract defaults: saved, valid and signature statuses.
package kd.mpscmm.msbd.business.helper.botp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class SalContractDefValueHelper {

    public static void batchSetSalContractDefValue(List<DynamicObject> bills) {
        // billstatus A saved, validstatus A not yet valid, signstatus F not signed
        ContractDefValueHelper.setEmpty(bills, new String[][] {{"billstatus", "A"}, {"validstatus", "A"},
            {"signstatus", "F"}});
    }
}
