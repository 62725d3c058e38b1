/*
 * Exercises PurConmServiceImpl both through execute with a CommonParam and through its direct and
 * deprecated methods. A contract is saved in the object store, and each AP entry also gets a seed
 * row in t_conm_purcontractentry_r. Payable write-backs are therefore checked on that table, and
 * amount write-backs by loading the bill. Every seed entry starts at 12 pcs = 1 box and amount
 * 100, in the same units as the write-back inputs.
 */
package kd.scmc.conm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.scmc.conm.business.helper.BillQtyAndUnitHelper;

class PurConmServiceImplTest extends ConmTestBase {

    private final PurConmServiceImpl service = new PurConmServiceImpl();

    /** Contract 100 (currency 1) with one AP entry a row id given: unit box, base unit pcs, settlement org 41. */
    private DynamicObject contract(long... entryIds) {
        // Settlement currency 1 is what the currency checks compare incoming currency ids against.
        DynamicObject contract = obj("conm_purcontract", "id", 100L, "billno", "PC-100", "supplier", supplier,
            "settlecurrency", currency, "exratetable", obj("bd_exratetable", "id", 3L));
        for (long entryId : entryIds) {
            row(contract, "billentry", "id", entryId, "material", material, "unit", box, "baseunit", pcs,
                "entrysettleorg", 41L, "baseqty", dec(120), "amountandtax", dec(1200), "payablebaseqty", dec(12),
                "payablepriceqty", dec(1), "payableamount", dec(100));
            // Seeds the table row that wbPurContAp updates; assertPayable(id, 1, 12, 100) reads
            // back exactly these seed values when nothing was written.
            sql("insert into t_conm_purcontractentry_r values (?, 1, 12, 100)", entryId);
        }
        return contract;
    }

    /**
     * Returns null when the entry has no table row, so assertPayable would fail with a
     * NullPointerException rather than an assertion.
     */
    private static Row payable(long entryId) {
        return first("select * from t_conm_purcontractentry_r where fentryid = " + entryId);
    }

    private static void assertPayable(long entryId, Object qty, Object baseQty, Object amount) {
        Row row = payable(entryId);
        assertDec(qty, row.getBigDecimal("fpayablepriceqty"));
        assertDec(baseQty, row.getBigDecimal("fpayablebaseqty"));
        assertDec(amount, row.getBigDecimal("fpayableamount"));
    }

    /**
     * The written amount adds to the seed: 100 + 300 = 400.
     */
    @Test
    void wbPurContApWritesConvertedPayableQuantityBaseQuantityAndAmount() throws Exception {
        save(contract(101L));
        service.execute(param("wbPurContAp", map("conbillid", 100L, "conbillentryid", 101L, "apsettleorgid", 41L,
            "baseqty", dec(30), "amount", dec(300))), null);
        // 12 + 30 pcs = 42 pcs = 3.5 box
        assertPayable(101L, "3.5", 42, 400);
    }

    /**
     * Entry 102 is found directly through poid/poentryid with main bill conm_purcontract. Entry
     * 103 is found through order entry 201's conbill fields, and 104 through entry 202's srcbill
     * fields. Entry 105 stays at its seed because settlement org 99 differs from the entry's 41.
     * Worked: 102 gets 12 + 12 = 24 pcs = 2 box and 100 + 10 = 110.
     */
    @Test
    void wbPurContApFindsTheEntryThroughTheMainBillOrTheOrderAndSkipsOtherSettlementOrgs() throws Exception {
        save(contract(102L, 103L, 104L, 105L));
        DynamicObject order = obj("pm_purorderbill", "id", 200L);
        row(order, "billentry", "id", 201L, "conbillentity", "conm_purcontract", "conbillid", 100L, "conbillentryid", 103L);
        row(order, "billentry", "id", 202L, "srcbillentity", "conm_purcontract", "srcbillid", 100L, "srcbillentryid", 104L);
        save(order);
        service.execute(param("wbPurContAp",
            map("apMainBillEntity", "conm_purcontract", "poid", 100L, "poentryid", 102L, "apsettleorgid", 41L,
                "baseqty", dec(12), "amount", dec(10)),
            map("apMainBillEntity", "pm_purorderbill", "poentryid", 201L, "apsettleorgid", 41L,
                "baseqty", dec(24), "amount", dec(20)),
            map("apMainBillEntity", "pm_purorderbill", "poentryid", 202L, "apsettleorgid", 41L,
                "baseqty", dec(36), "amount", dec(30)),
            map("conbillid", 100L, "conbillentryid", 105L, "apsettleorgid", 99L, "baseqty", dec(48), "amount", dec(40))), null);
        assertPayable(102L, 2, 24, 110);
        assertPayable(103L, 3, 36, 120);
        assertPayable(104L, 4, 48, 130);
        assertPayable(105L, 1, 12, 100);
    }

    /**
     * Unit 13 has no conversion to pcs for material 21. The call throws a KDBizException whose
     * message contains the material id, and the table row keeps its seed values.
     */
    @Test
    void wbPurContApRefusesAnEntryWhoseUnitsHaveNoConversion() {
        DynamicObject contract = contract(101L);
        contract.getDynamicObjectCollection("billentry").get(0).set("unit", saved("bd_measureunits", "id", 13L, "precision", 0));
        save(contract);
        KDBizException e = assertThrows(KDBizException.class, () -> service.wbPurContAp(list(map("conbillid", 100L,
            "conbillentryid", 101L, "apsettleorgid", 41L, "baseqty", dec(30), "amount", dec(300)))));
        assertTrue(e.getMessage().contains("21"), e.getMessage());
        assertPayable(101L, 1, 12, 100);
    }

    /**
     * Each pass saves a fresh dozen unit with rounding code 1, 2 or 3 and a 12/1 conversion, then
     * converts 11 and 13 pcs at precision 2. Codes 1, 2 and 3 give 0.92/1.08, 0.91/1.08 and
     * 0.92/1.09.
     */
    @Test
    void convertedQuantitiesRoundByTheUnitsPrecisionAndRounding() {
        List<String> results = new ArrayList<>();
        for (String rounding : new String[] {"1", "2", "3"}) {
            DynamicObject dozen = saved("bd_measureunits", "precision", 2, "precisionaccount", rounding);
            saved("bd_measureunitconv", "material", material, "measureunit", dozen, "desmuid", pcs,
                "numerator", dec(12), "denominator", dec(1));
            results.add(BillQtyAndUnitHelper.getDesQtyConv(material, pcs, dec(11), dozen).toPlainString());
            results.add(BillQtyAndUnitHelper.getDesQtyConv(material, pcs, dec(13), dozen).toPlainString());
        }
        // 11 pcs = 0.9166 dozen, 13 pcs = 1.0833 dozen: half up, down, up
        assertEquals(Arrays.asList("0.92", "1.08", "0.91", "1.08", "0.92", "1.09"), results);
    }

    /**
     * Plan row 110 is a prepayment: 300 then -50 gives 250, and the head prepaid total also gets
     * 300 - 50 = 250. Row 111 gets 200. The head paid total takes all three: 300 + 200 - 50 = 450.
     * The last item, amount 0 in currency 2, does not raise the currency error.
     */
    @Test
    void wbPurContAmountMovesHeadPlanAndPrepaidAmountsForPaymentsAndRefunds() throws Exception {
        DynamicObject contract = contract();
        row(contract, "payentry", "id", 110L, "isprepay", true);
        row(contract, "payentry", "id", 111L, "isprepay", false);
        save(contract);
        service.execute(param("wbPurContAmount",
            map("mainbillid", 100L, "mainbillentryid", 110L, "paidamount", dec(300), "currencyid", 1L),
            map("mainbillid", 100L, "mainbillentryid", 111L, "paidamount", dec(200), "currencyid", 1L),
            map("mainbillid", 100L, "mainbillentryid", 110L, "paidamount", dec(-50), "currencyid", 1L),
            map("mainbillid", 100L, "mainbillentryid", 111L, "paidamount", dec(0), "currencyid", 2L)), null);
        DynamicObject loaded = load("conm_purcontract", 100L);
        assertDec(450, loaded.getBigDecimal("paidallamount"));
        assertDec(250, loaded.getBigDecimal("paidpreallamount"));
        assertDec(250, loaded.getDynamicObjectCollection("payentry").get(0).getBigDecimal("paidamount"));
        assertDec(200, loaded.getDynamicObjectCollection("payentry").get(1).getBigDecimal("paidamount"));
    }

    /**
     * A currency id other than the contract's 1 is refused with the same message by the execute
     * path and by the deprecated WbPaidAmount. The head paid total stays 0, so nothing was saved.
     */
    @Test
    void writeBacksRefuseAnotherCurrency() {
        save(contract());
        String msg = "反写采购合同时，币种不一致。";
        assertEquals(msg, assertThrows(KDBizException.class, () -> service.execute(param("wbPurContAmount",
            map("mainbillid", 100L, "paidamount", dec(300), "currencyid", 2L)), null)).getMessage());
        assertEquals(msg, assertThrows(KDBizException.class, () -> service.WbPaidAmount(list(
            map("mainbillid", 100L, "paidamount", dec(300), "currencyid", 2L)))).getMessage());
        assertDec(0, load("conm_purcontract", 100L).getBigDecimal("paidallamount"));
    }

    /**
     * Contract 100 asks for entry 102 only and gets just that entry. Its prepayment sum is 150 of
     * the 250 on its plan rows, and invoicesupplier comes back as the id 31. Contract 200, asked
     * with an empty set, gets both entries, and with no plan rows its sum is 0.
     */
    @Test
    void queryOverPayParamAndAmountGivesEntriesAndPrepaymentSumPerContract() {
        Date created = new Date(1_700_000_000_000L);
        DynamicObject first = contract();
        set(first, "isallowoverpay", false, "invoicesupplier", supplier, "createtime", created);
        row(first, "billentry", "id", 101L, "entrysettleorg", 41L, "amountandtax", dec(1000), "seq", 1);
        row(first, "billentry", "id", 102L, "entrysettleorg", 41L, "amountandtax", dec(500), "seq", 2);
        row(first, "payentry", "isprepay", true, "pretimepoint", "A", "payamount", dec(100));
        row(first, "payentry", "isprepay", true, "pretimepoint", " ", "payamount", dec(50));
        row(first, "payentry", "isprepay", true, "pretimepoint", "B", "payamount", dec(70));
        row(first, "payentry", "isprepay", false, "pretimepoint", "A", "payamount", dec(30));
        save(first);
        DynamicObject second = obj("conm_purcontract", "id", 200L, "billno", "PC-200", "isallowoverpay", true);
        row(second, "billentry", "id", 201L, "amountandtax", dec(10), "seq", 1);
        row(second, "billentry", "id", 202L, "amountandtax", dec(20), "seq", 2);
        save(second);
        Map<Long, Set<Long>> ids = new HashMap<>();
        ids.put(100L, new HashSet<>(Arrays.asList(102L)));
        ids.put(200L, new HashSet<>());
        List<Map<String, Object>> result = service.queryOverPayParamAndAmount(ids);
        assertEquals(2, result.size());
        Map<String, Object> info = result.stream().filter(m -> m.get("billid").equals(100L)).findFirst().get();
        assertDec(150, (java.math.BigDecimal) info.get("sumprepayamount"));
        assertEquals(false, info.get("isallowoverpay"));
        assertEquals(31L, info.get("invoicesupplier"));
        assertEquals(created, info.get("createtime"));
        List<?> entries = (List<?>) info.get("entryinfo");
        assertEquals(1, entries.size());
        assertEquals(102L, ((Map<?, ?>) entries.get(0)).get("entryid"));
        Map<String, Object> other = result.stream().filter(m -> m.get("billid").equals(200L)).findFirst().get();
        assertDec(0, (java.math.BigDecimal) other.get("sumprepayamount"));
        assertEquals(2, ((List<?>) other.get("entryinfo")).size());
    }

    /** A contract of the supplier, total 1000; its payment bill pays `current`. */
    private Map<String, Object> contractPayBill(long contractId, long payBillId, DynamicObject payee, boolean allowOverPay,
        Object current) {
        DynamicObject contract = obj("conm_purcontract", "id", contractId, "billno", "PC-" + contractId,
            "settlecurrency", currency, "isallowoverpay", allowOverPay, "receivesupplier", payee, "createtime", new Date());
        row(contract, "billentry", "amountandtax", dec(600));
        row(contract, "billentry", "amountandtax", dec(400));
        save(contract);
        return payBill(payBillId, payee, "conm_purcontract", contractId, current);
    }

    /**
     * A pay bill map with the payee as its id and one entry pointing at the core bill, settlement
     * org 41 and no refund.
     */
    private static Map<String, Object> payBill(long id, DynamicObject payee, String coreBillType, long coreBillId,
        Object current) {
        return map("id", id, "billno", "PAY-" + id, "payee", payee.getPkValue(), "entry", list(map("e_corebilltype",
            coreBillType, "e_corebillid", coreBillId, "e_payableamt", dec(current), "e_refundamt", dec(0), "settleorg", 41L)));
    }

    /**
     * The order totals 500, and an earlier audited pay bill dated a day after the order's creation
     * already paid against it. With 450 more that passes 500, so PAY-901 is refused. The contract
     * bill pays exactly its total of 1000 and is accepted, so paying up to the total is allowed.
     */
    @Test
    void payBillOverPayValServiceRefusesPaymentsPastTheOrderTotalAndLetsContractPaymentsWithinIt() {
        Date created = new Date(1_700_000_000_000L);
        DynamicObject order = obj("pm_purorderbill", "id", 300L, "billno", "PO-300", "isallowoverpay", false,
            "settlecurrency", currency, "receivesupplier", supplier, "createtime", created);
        row(order, "billentry", "id", 301L, "entrysettleorg", 41L, "amountandtax", dec(500));
        save(order);
        DynamicObject earlier = obj("cas_paybill", "payee", 31L, "billstatus", "C", "bizdate", new Date(created.getTime() + 86_400_000L));
        row(earlier, "entry", "e_corebillid", 300L, "settleorg", 41L, "e_payableamt", dec(150), "e_refundamt", dec(50));
        save(earlier);
        Map<Long, String> result = service.payBillOverPayValService(list(
            payBill(901L, supplier, "pm_purorderbill", 300L, 450),
            contractPayBill(100L, 902L, supplier, false, 1000)));
        assertEquals(1, result.size());
        assertEquals("单据编号PAY-901，按采购订单查询的付款单累计付款金额超过采购订单PO-300的价税合计，提交失败，请检查。", result.get(901L));
    }

    /**
     * With total 1000, PAY-901's 1100 is refused and PAY-902 passes because its contract allows
     * overpayment. Supplier 32 has a 20 percent tolerance for purchase contracts, so its limit is
     * 1200: 1200 passes and 1201 (PAY-904) is refused.
     */
    @Test
    void payBillOverPayValServiceLetsThroughAllowedOverPaymentAndPaymentsWithinATolerance() {
        DynamicObject toleratedSupplier = saved("bd_supplier", "id", 32L, "masterid", 32L);
        saved("ap_tolerance", "targetentity", "conm_purcontract", "supplier", toleratedSupplier, "rate", dec(20));
        Map<Long, String> result = service.payBillOverPayValService(list(
            contractPayBill(100L, 901L, supplier, false, 1100),
            contractPayBill(200L, 902L, supplier, true, 1100),
            contractPayBill(300L, 903L, toleratedSupplier, false, 1200),
            contractPayBill(400L, 904L, toleratedSupplier, false, 1201)));
        assertEquals(new HashSet<>(Arrays.asList(901L, 904L)), result.keySet());
        assertEquals("单据编号PAY-901，按采购合同查询的付款单累计付款金额超过采购合同PC-100的价税合计，提交失败，请检查。", result.get(901L));
    }

    /**
     * Both order entries link to contract 100, and entry 302 belongs to settlement org 42, which
     * no pay bill entry uses. The order payment of 400 is accepted. The contract paid directly
     * with 700 is refused, since 700 plus the 400 through its linked order exceeds 1000.
     */
    @Test
    void payBillOverPayValServiceAddsOrderPaymentsToAContractPaidDirectlyAndSkipsEntriesOfUnpaidSettleOrgs() {
        DynamicObject order = obj("pm_purorderbill", "id", 300L, "billno", "PO-300", "isallowoverpay", false,
            "settlecurrency", currency, "receivesupplier", supplier, "createtime", new Date());
        row(order, "billentry", "id", 301L, "entrysettleorg", 41L, "amountandtax", dec(500), "conbillid", 100L);
        row(order, "billentry", "id", 302L, "entrysettleorg", 42L, "amountandtax", dec(500), "conbillid", 100L);
        save(order);
        Map<Long, String> result = service.payBillOverPayValService(list(
            payBill(901L, supplier, "pm_purorderbill", 300L, 400),
            contractPayBill(100L, 902L, supplier, false, 700)));
        assertEquals(1, result.size());
        assertEquals("单据编号PAY-902，按采购合同查询的付款单累计付款金额超过采购合同PC-100的价税合计，提交失败，请检查。", result.get(902L));
    }

    /**
     * The plan row goes from 10 to 310 and the head prepaid total from 0 to 300.
     */
    @Test
    void wbPrePaidAmountAddsAPrepaymentToItsPlanRowAndTheHead() {
        DynamicObject contract = contract();
        row(contract, "payentry", "id", 110L, "isprepay", true, "paidamount", dec(10));
        save(contract);
        assertTrue(service.WbPrePaidAmount(list(map("sourcepk", 100L, "operate", "pay", "sourceentrypk", 110L,
            "amount", dec(300), "issuccess", true, "currencypk", 1L))));
        DynamicObject loaded = load("conm_purcontract", 100L);
        assertDec(310, loaded.getDynamicObjectCollection("payentry").get(0).getBigDecimal("paidamount"));
        assertDec(300, loaded.getBigDecimal("paidpreallamount"));
    }

    /**
     * The refund of 60 takes prepayment rows from the last one back and skips the non-prepayment
     * row. The third row drops 50 to 0, and the remaining 10 takes the first row from 30 to 20.
     * joinpayamount falls by the same amounts, and the head prepaid total goes from 80 to 20.
     */
    @Test
    void wbPrePaidAmountRefundWalksThePrepaymentRowsBackwards() {
        DynamicObject contract = contract();
        set(contract, "paidpreallamount", dec(80));
        row(contract, "payentry", "isprepay", true, "paidamount", dec(30), "joinpayamount", dec(30));
        row(contract, "payentry", "isprepay", false, "paidamount", dec(99), "joinpayamount", dec(99));
        row(contract, "payentry", "isprepay", true, "paidamount", dec(50), "joinpayamount", dec(50));
        save(contract);
        assertTrue(service.WbPrePaidAmount(list(map("sourcepk", 100L, "operate", "refund", "refundamt", dec(60),
            "currencypk", 1L))));
        DynamicObject loaded = load("conm_purcontract", 100L);
        DynamicObjectCollection plan = loaded.getDynamicObjectCollection("payentry");
        assertDec(20, plan.get(0).getBigDecimal("paidamount"));
        assertDec(20, plan.get(0).getBigDecimal("joinpayamount"));
        assertDec(99, plan.get(1).getBigDecimal("paidamount"));
        assertDec(0, plan.get(2).getBigDecimal("paidamount"));
        assertDec(0, plan.get(2).getBigDecimal("joinpayamount"));
        assertDec(20, loaded.getBigDecimal("paidpreallamount"));
    }

    /**
     * The head paid total starts at 0 and becomes 500.
     */
    @Test
    void wbPaidAmountAddsToThePaidAmountOfTheHead() {
        save(contract());
        assertTrue(service.WbPaidAmount(list(map("mainbillid", 100L, "paidamount", dec(500), "currencyid", 1L))));
        assertDec(500, load("conm_purcontract", 100L).getBigDecimal("paidallamount"));
    }

    /**
     * The plan row's joined amount goes from 100 to 100 + 50 = 150.
     */
    @Test
    void wbJoinAmountAddsToThePlanRowsJoinedPaymentAmount() {
        DynamicObject contract = contract();
        row(contract, "payentry", "id", 110L, "joinpayamount", dec(100));
        save(contract);
        assertTrue(service.WbJoinAmount(list(map("mainbillid", 100L, "mainbillentryid", 110L, "joinamount", dec(50),
            "currencyid", 1L))));
        assertDec(150, load("conm_purcontract", 100L).getDynamicObjectCollection("payentry").get(0).getBigDecimal("joinpayamount"));
    }

    /**
     * This deprecated path updates the bill itself, not the AP table: payablepriceqty 1 + 3 = 4.
     */
    @Test
    void wbJoinPayableQtyAddsToTheEntrysPayableQuantity() {
        save(contract(101L));
        assertTrue(service.WbJoinPayableQty(list(map("mainbillid", 100L, "mainbillentryid", 101L, "qty", dec(3)))));
        assertDec(4, load("conm_purcontract", 100L).getDynamicObjectCollection("billentry").get(0).getBigDecimal("payablepriceqty"));
    }
}
