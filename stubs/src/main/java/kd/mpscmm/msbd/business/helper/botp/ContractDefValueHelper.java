// Stand-in for the supply-chain base application's contract defaults: fills a contract's empty status fields.
package kd.mpscmm.msbd.business.helper.botp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

final class ContractDefValueHelper {

    private ContractDefValueHelper() {
    }

    /** Sets each {field, value} pair on every bill whose field is empty; a value already set stays. */
    static void setEmpty(List<DynamicObject> bills, String[][] defaults) {
        for (DynamicObject bill : bills) {
            for (String[] fieldAndValue : defaults) {
                String current = bill.getString(fieldAndValue[0]);
                if (current == null || current.trim().isEmpty()) {
                    bill.set(fieldAndValue[0], fieldAndValue[1]);
                }
            }
        }
    }
}
