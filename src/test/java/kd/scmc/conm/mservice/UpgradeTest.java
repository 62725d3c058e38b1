/*
 * Tests four upgrade classes. Each test seeds tables with plain SQL through the base class helper
 * sql and calls beforeExecuteSqlWithResult with the same first three arguments and either null or
 * an sql file name. It then reads the changed columns back with first. The attachment count and
 * row number tests also check that the returned result reports success; the order amount tests
 * check only the stored values. Each test inserts only the rows it needs, so the expected numbers
 * assume the tables start empty.
 */
package kd.scmc.conm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.scmc.conm.mservice.upgrade.PurConAttachCountUpgradePlugin;
import kd.scmc.conm.mservice.upgrade.PurContractAllOrderAmountUpGrade;
import kd.scmc.conm.mservice.upgrade.PurContractRowNumUpGrade;
import kd.scmc.conm.mservice.upgrade.SalContractRowNumUpGrade;

class UpgradeTest extends ConmTestBase {

    @Test
    void attachmentCountIsBaseAttachmentsPlusCollaborationAttachments() {
        for (long fid = 1; fid <= 4; fid++) {
            sql("insert into t_conm_purcontract (fid, fvalidstatus) values (?, 'B')", fid);
        }
        // Attachment rows are keyed by the contract id as text and an entity key. Contract 1 has
        // two, contract 2 one, and contract 3 only one, under conm_salcontract, which is expected
        // not to count.
        for (Object[] attachment : new Object[][] {{"1", "conm_purcontract"}, {"1", "conm_purcontract"},
            {"2", "conm_purcontract"}, {"3", "conm_salcontract"}}) {
            sql("insert into t_bas_attachment values (?, ?)", attachment);
        }
        // Collaboration attachment entries: one for contract 1 and two for contract 3.
        for (long fid : new long[] {1, 3, 3}) {
            sql("insert into t_conm_purcontractaentry values (?)", fid);
        }
        assertTrue(new PurConAttachCountUpgradePlugin().beforeExecuteSqlWithResult("1", "1", "scm", null).isSuccess());
        // Expected counts traced from the rows above: contract 1 gets 2 + 1 = 3 and contract 2
        // gets 1 + 0 = 1. Contract 3 gets 0 + 2 = 2, since its base attachment belongs to another
        // entity, and contract 4 gets 0.
        for (long[] count : new long[][] {{1, 3}, {2, 1}, {3, 2}, {4, 0}}) {
            assertEquals(count[1], first("select fattchmentcount from t_conm_purcontract where fid = " + count[0])
                .getLong("fattchmentcount"));
        }
    }

    /**
     * Valid contracts 1 (currency 1, rate 1) and 2 (currency 1, rate 2), invalid 3; audited orders 10 (currency 1) and
     * 20 (currency 2, rate 7) of contract 1, 30 (currency 3, rate 4) of contract 2, unaudited 40 of contract 1.
     */
    private static void seedContractsAndOrders() {
        // Each contract row holds the id and valid status, then currency, rate and a last value
        // that is 0 only for contract 1; the last three go to the _f table.
        for (Object[] contract : new Object[][] {{1L, "B", 1L, 1, 0}, {2L, "B", 1L, 2, null}, {3L, "A", 1L, 1, null}}) {
            sql("insert into t_conm_purcontract (fid, fvalidstatus) values (?, ?)", contract[0], contract[1]);
            sql("insert into t_conm_purcontract_f values (?, ?, ?, ?)", contract[0], contract[2], contract[3], contract[4]);
        }
        // Each order row holds the id, currency, rate and status; the bill number is built as PO-
        // plus the id.
        for (Object[] order : new Object[][] {{10L, 1L, 1, "C"}, {20L, 2L, 7, "C"}, {30L, 3L, 4, "C"}, {40L, 1L, 1, "B"}}) {
            sql("insert into t_pm_purorderbill values (?, ?, ?, ?, ?)", order[0], "PO-" + order[0], order[1], order[2], order[3]);
        }
        // Each entry row holds the order id, entry id, amount and the contract it links to. Entry
        // 401 (1000) belongs to the unaudited order 40 and entry 103 (500) links to the invalid
        // contract 3, so neither is expected to reach any total.
        for (Object[] entry : new Object[][] {{10L, 101L, 100, 1L}, {10L, 102L, 50, 1L}, {20L, 201L, 10, 1L},
            {30L, 301L, 20, 2L}, {40L, 401L, 1000, 1L}, {10L, 103L, 500, 3L}}) {
            sql("insert into t_pm_purorderbillentry values (?, ?, ?)", entry[0], entry[1], entry[2]);
            sql("insert into t_pm_purorderbillentry_r values (?, ?, 'conm_purcontract')", entry[1], entry[3]);
        }
    }

    /**
     * The i-th expected value belongs to contract fid i + 1. A null expects the column itself to
     * be NULL; anything else is compared with the base class helper assertDec.
     */
    private static void assertOrderAmounts(Object... expected) {
        for (int i = 0; i < expected.length; i++) {
            Object actual = first("select forderallamount from t_conm_purcontract_f where fid = " + (i + 1))
                .getBigDecimal("forderallamount");
            if (expected[i] == null) {
                assertNull(actual);
            } else {
                assertDec(expected[i], (java.math.BigDecimal) actual);
            }
        }
    }

    @Test
    void orderedAmountAddsSameCurrencyOrdersAndConvertsTheOthers() {
        seedContractsAndOrders();
        // Only the stored totals are checked, not the returned result. Contract 3 is invalid and
        // keeps a null total.
        new PurContractAllOrderAmountUpGrade().beforeExecuteSqlWithResult("1", "1", "scm", null);
        // contract 1: 100 + 50 + 10 * 7 / 1; contract 2: 20 * 4 / 2
        assertOrderAmounts(220, 40, null);
    }

    @Test
    void orderedAmountWithASqlFileAddsTheOrderAmountsAsTheyAre() {
        seedContractsAndOrders();
        // With an sql file name the same rows give plain sums with no rate conversion: contract 1
        // gets 100 + 50 + 10 = 160 and contract 2 gets 20.
        new PurContractAllOrderAmountUpGrade().beforeExecuteSqlWithResult("1", "1", "scm", "conm_upgrade.sql");
        assertOrderAmounts(160, 20, null);
    }

    @Test
    void purchaseContractAndChangeBillEntriesGetTheirRowNumbers() {
        // Each entry row holds the contract id, entry id, a third value and the row number.
        // Entries 11 and 12 start with a null and a blank row number, entry 13 with "7".
        for (Object[] entry : new Object[][] {{1L, 11L, 1, null}, {1L, 12L, 2, " "}, {1L, 13L, 3, "7"}}) {
            sql("insert into t_conm_purcontractentry values (?, ?, ?, ?)", entry);
        }
        // Change bill 5 has status A and bill 6 status B, with one entry each and no row number.
        sql("insert into t_conm_xpurcontract values (5, 'A')");
        sql("insert into t_conm_xpurcontract values (6, 'B')");
        sql("insert into t_conm_xpurcontractentry values (5, 51, 1, null)");
        sql("insert into t_conm_xpurcontractentry values (6, 61, 1, null)");
        assertTrue(new PurContractRowNumUpGrade().beforeExecuteSqlWithResult("1", "1", "scm", null).isSuccess());
        // Null and blank row numbers are expected to take the third value (1 and 2), while entry
        // 13 keeps "7" instead of 3.
        assertEquals(Arrays.asList("1", "2", "7"), Arrays.asList(rowNum("t_conm_purcontractentry", 11),
            rowNum("t_conm_purcontractentry", 12), rowNum("t_conm_purcontractentry", 13)));
        assertEquals("1", rowNum("t_conm_xpurcontractentry", 51));
        // Only the change bill with status A is numbered here; entry 61 of the status B bill stays
        // null.
        assertNull(rowNum("t_conm_xpurcontractentry", 61));
    }

    @Test
    void salesContractEntriesOfSubmittedOrAuditedContractsGetTheirRowNumbers() {
        // Sales contract 1 has status C and contract 2 status A; C is the only numbered status
        // this data tries.
        sql("insert into t_conm_salcontract values (1, 'C')");
        sql("insert into t_conm_salcontract values (2, 'A')");
        for (Object[] entry : new Object[][] {{1L, 11L, 1}, {1L, 12L, 2}, {2L, 21L, 1}}) {
            sql("insert into t_conm_salcontractentry values (?, ?, ?, null)", entry);
        }
        assertTrue(new SalContractRowNumUpGrade().beforeExecuteSqlWithResult("1", "1", "scm", null).isSuccess());
        // Entries 11 and 12 of contract 1 take 1 and 2; entry 21 of the status A contract stays
        // null.
        assertEquals(Arrays.asList("1", "2", null), Arrays.asList(rowNum("t_conm_salcontractentry", 11),
            rowNum("t_conm_salcontractentry", 12), rowNum("t_conm_salcontractentry", 21)));
    }

    private static String rowNum(String table, long entryId) {
        // Builds the query by joining the table name and entry id into the text, and reads that
        // entry's frownum as a string.
        return first("select frownum from " + table + " where fentryid = " + entryId).getString("frownum");
    }
}
