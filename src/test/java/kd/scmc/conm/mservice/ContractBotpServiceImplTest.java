/*
 * Checks that the BOTP default-value methods fill only the empty status fields of converted
 * contracts, for purchase lists, a single purchase bill and sales lists.
 */
package kd.scmc.conm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class ContractBotpServiceImplTest extends ConmTestBase {

    private final ContractBotpServiceImpl service = new ContractBotpServiceImpl();

    /**
     * Joins the four status fields in a fixed order; a field left null shows up as the text
     * "null".
     */
    private static String statuses(DynamicObject bill) {
        return bill.getString("billstatus") + bill.getString("validstatus") + bill.getString("signstatus")
            + bill.getString("confirmstatus");
    }

    /**
     * An empty purchase contract ends up with A, A, F, A, while preset billstatus C and signstatus
     * B survive. The sales contract keeps validstatus B and its confirmstatus stays null. A null
     * single bill comes back as null.
     */
    @Test
    void convertedContractsGetTheirEmptyStatusesAndKeepTheSetOnes() {
        DynamicObject empty = obj("conm_purcontract");
        DynamicObject set = obj("conm_purcontract", "billstatus", "C", "signstatus", "B");
        service.batPurContractDefValue(Arrays.asList(empty, set));
        assertEquals("AAFA", statuses(empty));
        assertEquals("CABA", statuses(set));
        assertEquals("AAFA", statuses(service.purContractDefValue(obj("conm_purcontract"))));
        DynamicObject sales = service.batSalContractDefValue(Arrays.asList(obj("conm_salcontract", "validstatus", "B"))).get(0);
        assertEquals("ABFnull", statuses(sales));
        assertNull(service.purContractDefValue(null));
    }
}
