/*
 * Drives the signature callback with argument maps and checks three results. These are the
 * signstatus left on the stored contract, the signdate taken from the millisecond createTime
 * string, and the cooperate messages collected in CooperateServiceImpl.RECEIVED. Which side signed
 * is told by the entity of the unsaved signer object: bos_org for the own organisation,
 * bd_bizpartner for the partner.
 */
package kd.scmc.conm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.scmc.conm.mservice.elecsign.ElectronicSignNotifyService;
import kd.scmc.sup.mservice.CooperateServiceImpl;

class ElectronicSignNotifyServiceTest extends ConmTestBase {

    private final ElectronicSignNotifyService service = new ElectronicSignNotifyService();

    /**
     * Sends a successful callback; createTime is epoch milliseconds as a string, and the first
     * test expects signdate equal to that instant.
     */
    private void sign(String formId, String billNo, String signer) {
        service.notify(map("isSuccess", true, "contractNo", billNo, "formId", formId, "signer", obj(signer),
            "createTime", "1700000000000", "fileUrl", "http://localhost/signed.pdf"));
    }

    /**
     * Collects the optype of each message in the order received; RECEIVED is cleared in resetHost,
     * so only this test's messages appear.
     */
    private static List<Object> sentOpTypes() {
        List<Object> opTypes = new ArrayList<>();
        CooperateServiceImpl.RECEIVED.forEach(m -> opTypes.add(m.get("optype")));
        return opTypes;
    }

    /**
     * F moves to E after the own org signs, then E to B after the partner signs. Each step sends
     * one message, sign-parta then sign-finish. The first carries bill id 100, number PC-100 and
     * the current user 7.
     */
    @Test
    void signaturesMoveAPurchaseContractToSignedAndTellTheCollaboratingSupplier() {
        saved("conm_purcontract", "id", 100L, "billno", "PC-100", "signstatus", "F", "supplier", supplier);
        sign("conm_purcontract", "PC-100", "bos_org");
        assertEquals("E", load("conm_purcontract", 100L).getString("signstatus"));
        sign("conm_purcontract", "PC-100", "bd_bizpartner");
        assertEquals("B", load("conm_purcontract", 100L).getString("signstatus"));
        assertEquals(new Date(1_700_000_000_000L), load("conm_purcontract", 100L).getDate("signdate"));
        assertEquals(Arrays.asList("sign-parta", "sign-finish"), sentOpTypes());
        Map<String, Object> message = CooperateServiceImpl.RECEIVED.get(0);
        assertEquals(Arrays.asList(100L, "PC-100", 7L), Arrays.asList(message.get("billid"), message.get("billno"),
            message.get("operator")));
    }

    /**
     * On a purchase contract a partner signature moves F to D, while on a sales contract the org
     * does. The same signer the other way gives E, and a second signature on D gives B. Only PC-1
     * sends a message. PC-2's supplier is not collaborating, and no sales contract call adds one.
     */
    @Test
    void eachSignerMovesTheStatusByTheContractsSide() {
        // signed by nobody: PC-1, SC-1, SC-2; by the supplier: PC-2 (D); by the own org: SC-3 (D)
        saved("conm_purcontract", "id", 1L, "billno", "PC-1", "signstatus", "F", "supplier", supplier);
        saved("conm_purcontract", "id", 2L, "billno", "PC-2", "signstatus", "D",
            "supplier", saved("bd_supplier", "id", 32L, "issuppcolla", false));
        saved("conm_salcontract", "id", 11L, "billno", "SC-1", "signstatus", "F");
        saved("conm_salcontract", "id", 12L, "billno", "SC-2", "signstatus", "F");
        saved("conm_salcontract", "id", 13L, "billno", "SC-3", "signstatus", "D");
        sign("conm_purcontract", "PC-1", "bd_bizpartner");
        sign("conm_salcontract", "SC-1", "bos_org");
        sign("conm_salcontract", "SC-2", "bd_bizpartner");
        sign("conm_purcontract", "PC-2", "bos_org");
        sign("conm_salcontract", "SC-3", "bd_bizpartner");
        assertEquals(Arrays.asList("D", "D", "E", "B", "B"), Arrays.asList(
            load("conm_purcontract", 1L).getString("signstatus"), load("conm_salcontract", 11L).getString("signstatus"),
            load("conm_salcontract", 12L).getString("signstatus"), load("conm_purcontract", 2L).getString("signstatus"),
            load("conm_salcontract", 13L).getString("signstatus")));
        assertEquals(Arrays.asList("sign-partb"), sentOpTypes());
    }

    /**
     * isSuccess false is refused with the missing-parameters message even though all other keys
     * are present. A successful callback without contractNo gets the same message. An unknown bill
     * number gets the not-found message.
     */
    @Test
    void aCallbackWithMissingParametersOrAnUnknownContractIsRefused() {
        assertEquals("回调合同管理参数缺失。", assertThrows(KDBizException.class, () -> service.notify(map("isSuccess", false,
            "contractNo", "PC-100", "formId", "conm_purcontract", "createTime", "1"))).getMessage());
        assertEquals("回调合同管理参数缺失。", assertThrows(KDBizException.class, () -> service.notify(map("isSuccess", true,
            "formId", "conm_purcontract", "createTime", "1"))).getMessage());
        assertEquals("数据不存在。", assertThrows(KDBizException.class, () -> sign("conm_purcontract", "PC-404", "bos_org"))
            .getMessage());
    }
}
