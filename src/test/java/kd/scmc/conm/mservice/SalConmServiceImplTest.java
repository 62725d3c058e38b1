/*
 * Exercises SalConmServiceImpl the same way as the purchase tests. AR write-backs are checked on
 * seed rows in t_conm_salcontractentry_r, receipt amounts by loading the bill. Two execute calls
 * with equal parameters are expected to be processed once, even across service instances. Every
 * seed entry starts at 12 pcs = 1 box and AR amount 100.
 */
package kd.scmc.conm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;

class SalConmServiceImplTest extends ConmTestBase {

    private final SalConmServiceImpl service = new SalConmServiceImpl();

    /** Sales contract 500 (currency 1) with AR entries of the ids given: unit box, base unit pcs, settlement org 41. */
    private DynamicObject contract(long... entryIds) {
        // Currency 1 and exchange rate 1 are the values the currency check in wbSalContAmount
        // compares against.
        DynamicObject contract = obj("conm_salcontract", "id", 500L, "billno", "SC-500", "settlecurrency", currency,
            "exchangerate", dec(1), "exratetable", obj("bd_exratetable", "id", 3L));
        for (long entryId : entryIds) {
            row(contract, "billentry", "id", entryId, "material", material, "unit", box, "baseunit", pcs,
                "entrysettleorg", 41L, "baseqty", dec(120), "amountandtax", dec(1200), "joinpricebaseqty", dec(12),
                "joinpriceqty", dec(1), "aramount", dec(100));
            // Seeds the table row that wbSalContAr updates; assertAr(id, 1, 12, 100) reads back
            // these seed values when nothing was written.
            sql("insert into t_conm_salcontractentry_r values (?, 1, 12, 100)", entryId);
        }
        return contract;
    }

    /**
     * Fails with a NullPointerException rather than an assertion if the entry has no table row.
     */
    private static void assertAr(long entryId, Object qty, Object baseQty, Object amount) {
        Row row = first("select * from t_conm_salcontractentry_r where fentryid = " + entryId);
        assertDec(qty, row.getBigDecimal("fjoinpriceqty"));
        assertDec(baseQty, row.getBigDecimal("fjoinpricebaseqty"));
        assertDec(amount, row.getBigDecimal("faramount"));
    }

    /**
     * 12 + 30 = 42 pcs, which at 12 pcs per box and box precision 2 is 3.5 box; the AR amount
     * becomes 100 + 300 = 400.
     */
    @Test
    void wbSalContArWritesConvertedQuantityBaseQuantityAndArAmount() throws Exception {
        save(contract(501L));
        service.execute(param("wbSalContAr", map("conbillid", 500L, "conbillentryid", 501L, "arsettleorgid", 41L,
            "baseqty", dec(30), "amount", dec(300))), null);
        assertAr(501L, "3.5", 42, 400);
    }

    @Test
    void wbSalContArFindsTheEntryThroughTheMainBillOrTheOrderAndSkipsOtherSettlementOrgs() throws Exception {
        save(contract(502L, 503L, 504L, 505L));
        DynamicObject order = obj("sm_salorder", "id", 600L);
        row(order, "billentry", "id", 601L, "conbillentity", "conm_salcontract", "conbillid", 500L, "conbillentryid", 503L);
        row(order, "billentry", "id", 602L, "srcbillentity", "conm_salcontract", "srcbillid", 500L, "srcbillentryid", 504L);
        save(order);
        service.execute(param("wbSalContAr",
            map("arMainBillEntity", "conm_salcontract", "soid", 500L, "soentryid", 502L, "arsettleorgid", 41L,
                "baseqty", dec(12), "amount", dec(10)),
            map("arMainBillEntity", "sm_salorder", "soentryid", 601L, "arsettleorgid", 41L, "baseqty", dec(24), "amount", dec(20)),
            map("arMainBillEntity", "sm_salorder", "soentryid", 602L, "arsettleorgid", 41L, "baseqty", dec(36), "amount", dec(30)),
            map("conbillid", 500L, "conbillentryid", 505L, "arsettleorgid", 99L, "baseqty", dec(48), "amount", dec(40))), null);
        assertAr(502L, 2, 24, 110);
        assertAr(503L, 3, 36, 120);
        assertAr(504L, 4, 48, 130);
        assertAr(505L, 1, 12, 100);
    }

    /**
     * The head received total takes both payments, 300 + 200 = 500. The pre-receipt total takes
     * only the prepayment row's 300, and row 511 gets 200. Calling wbSalContAmount directly with
     * currency 2 throws the currency mismatch message.
     */
    @Test
    void wbSalContAmountMovesReceiptPlanAndPreReceiptAmounts() throws Exception {
        DynamicObject contract = contract();
        row(contract, "payentry", "id", 510L, "isprepay", true);
        row(contract, "payentry", "id", 511L, "isprepay", false);
        save(contract);
        service.execute(param("wbSalContAmount",
            map("mainbillid", 500L, "mainbillentryid", 510L, "paidamount", dec(300), "currencyid", 1L),
            map("mainbillid", 500L, "mainbillentryid", 511L, "paidamount", dec(200), "currencyid", 1L)), null);
        DynamicObject loaded = load("conm_salcontract", 500L);
        assertDec(500, loaded.getBigDecimal("receiptallamount"));
        assertDec(300, loaded.getBigDecimal("prereceiptamount"));
        assertDec(200, loaded.getDynamicObjectCollection("payentry").get(1).getBigDecimal("paidamount"));
        assertEquals("反写销售合同时，币种不一致。", assertThrows(KDBizException.class, () -> service.wbSalContAmount(list(
            map("mainbillid", 500L, "paidamount", dec(1), "currencyid", 2L)))).getMessage());
    }

    /**
     * A second call with equal parameters, even on a new service instance, returns the same
     * response object and adds nothing, so the total stays 300. A call with a different amount is
     * processed, giving 320. The record of completed calls is cleared by BaseECService.reset in
     * resetHost.
     */
    @Test
    void aRepeatedCallWithTheSameParametersIsDoneOnce() throws Exception {
        save(contract());
        CommonParam param = param("wbSalContAmount", map("mainbillid", 500L, "paidamount", dec(300), "currencyid", 1L));
        DtxResponse response = service.execute(param, null);
        assertSame(response, new SalConmServiceImpl().execute(param(
            "wbSalContAmount", map("mainbillid", 500L, "paidamount", dec(300), "currencyid", 1L)), null));
        assertDec(300, load("conm_salcontract", 500L).getBigDecimal("receiptallamount"));
        service.execute(param("wbSalContAmount", map("mainbillid", 500L, "paidamount", dec(20), "currencyid", 1L)), null);
        assertDec(320, load("conm_salcontract", 500L).getBigDecimal("receiptallamount"));
        assertEquals(true, response.get("success"));
    }

    /**
     * The plan row goes from 10 to 210 and the head pre-receipt total from 0 to 200; the currency
     * key here is currencyid, where the purchase prepayment uses currencypk.
     */
    @Test
    void wbPreRecAmountAddsToThePlanRowAndThePreReceiptAmount() {
        DynamicObject contract = contract();
        row(contract, "payentry", "id", 510L, "paidamount", dec(10));
        save(contract);
        assertTrue(service.WbPreRecAmount(list(map("sourcepk", 500L, "sourceentrypk", 510L, "amount", dec(200),
            "currencyid", 1L))));
        DynamicObject loaded = load("conm_salcontract", 500L);
        assertDec(210, loaded.getDynamicObjectCollection("payentry").get(0).getBigDecimal("paidamount"));
        assertDec(200, loaded.getBigDecimal("prereceiptamount"));
    }

    /**
     * The head received total starts at 0 and becomes 300.
     */
    @Test
    void wbRecAmountAddsToTheReceivedAmountOfTheHead() {
        save(contract());
        assertTrue(service.WbRecAmount(list(map("mainbillid", 500L, "paidamount", dec(300), "currencyid", 1L))));
        assertDec(300, load("conm_salcontract", 500L).getBigDecimal("receiptallamount"));
    }
}
