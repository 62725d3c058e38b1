/*
 * Checks four behaviours of SupplierDataServiceImpl through its public calls. The first is which
 * cooperate calls add a message to CooperateServiceImpl.RECEIVED, and what that message carries.
 * The others are the error raised when a change bill has no bill number, how fileSync merges
 * supplier attachment items into a contract's attachment entry, and how operateInfoSync sets and
 * clears the confirm fields. Each test seeds bills with the base class helpers saved, obj, row and
 * save, calls the service, then reads the bill back with load and compares its fields. RECEIVED is
 * a static list, so the counts asserted here assume it holds no messages from earlier tests.
 */
package kd.scmc.conm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.scmc.conm.mservice.cooperate.SupplierDataServiceImpl;
import kd.scmc.sup.mservice.CooperateServiceImpl;

class SupplierDataServiceImplTest extends ConmTestBase {

    private final SupplierDataServiceImpl service = new SupplierDataServiceImpl();

    @Test
    void aChangeBillTakingEffectIsSentToTheSupplierNetwork() {
        // A fixed instant lets the message's optime be compared with equals. The test expects
        // optime to be this validdate of the change bill, not the time of the call.
        Date valid = new Date(1_700_000_000_000L);
        saved("conm_xpurcontract", "id", 100L, "changebillno", "XPC-1", "billno", "PC-100", "validdate", valid);
        // A submit of the change bill sends nothing. So does a bizvalid under the purchase
        // contract entity, even with the same bill number XPC-1, as the count of 0 below checks.
        service.cooperate("conm_xpurcontract", "XPC-1", "submit", 7L);
        service.cooperate("conm_purcontract", "XPC-1", "bizvalid", 7L);
        assertEquals(0, CooperateServiceImpl.RECEIVED.size());
        // The operation is passed as bizvalid, but the message is expected to carry optype
        // xbizvalid. Its billid and billno (100 and PC-100) come from the change bill saved with
        // changebillno XPC-1, and the caller id 7 becomes the operator.
        service.cooperate("conm_xpurcontract", "XPC-1", "bizvalid", 7L);
        assertEquals(1, CooperateServiceImpl.RECEIVED.size());
        Map<String, Object> message = CooperateServiceImpl.RECEIVED.get(0);
        assertEquals(Arrays.asList("conm_xpurcontract", 100L, "PC-100", "xbizvalid", 7L, valid), Arrays.asList(
            message.get("entity"), message.get("billid"), message.get("billno"), message.get("optype"),
            message.get("operator"), message.get("optime")));
    }

    @Test
    void aChangeBillRefusedByTheSupplierNetworkFails() {
        // The bill is saved with no billno, so the call is expected to throw KDBizException. The
        // exact message text is compared, so rewording it breaks this test.
        saved("conm_xpurcontract", "id", 100L, "changebillno", "XPC-1");
        KDBizException e = assertThrows(KDBizException.class,
            () -> service.cooperate("conm_xpurcontract", "XPC-1", "bizvalid", 7L));
        assertEquals("the message has no billno", e.getMessage());
    }

    /**
     * Collects the pk of each row's fbasedataid in collection order. The rows seeded below hold a
     * bare id there, which DynamicObject.getDynamicObject wraps in a reference object whose pk is
     * that id, so 1L comes back as 1L.
     */
    private static List<Object> attachIds(DynamicObject entry) {
        List<Object> ids = new ArrayList<>();
        entry.getDynamicObjectCollection("attachment").forEach(a -> ids.add(a.getDynamicObject("fbasedataid").getPkValue()));
        return ids;
    }

    @Test
    void supplierAttachmentsAreAddedReplacedClearedAndRemoved() {
        // Seeded entries: m1 (source B, attachments 1 and 2), m2 (B, attachment 3), m3 (B, none),
        // and an entry with source A and no mappingid holding attachment 4.
        DynamicObject contract = obj("conm_purcontract", "id", 100L);
        DynamicObject replaced = row(contract, "attachmententry", "mappingid", "m1", "attachsource", "B");
        row(replaced, "attachment", "fbasedataid", 1L);
        row(replaced, "attachment", "fbasedataid", 2L);
        row(row(contract, "attachmententry", "mappingid", "m2", "attachsource", "B"), "attachment", "fbasedataid", 3L);
        row(contract, "attachmententry", "mappingid", "m3", "attachsource", "B");
        row(row(contract, "attachmententry", "attachsource", "A", "attachname", "own"), "attachment", "fbasedataid", 4L);
        save(contract);
        // The sync items replace m1's attachments with {2, 5} and set its name and remark, empty
        // m2, and bring a new mapping m9 with {7}. They send m3 only under position other.
        service.fileSync("conm_purcontract", 100L, "attachSync", 7L, new Date(), list(
            map("position", "attachment", "mappingId", "m1", "attachIds", new HashSet<>(Arrays.asList(2L, 5L)),
                "attachName", "contract.pdf", "remark", "signed"),
            map("position", "attachment", "mappingId", "m2", "attachIds", new HashSet<>()),
            map("position", "attachment", "mappingId", "m9", "attachIds", new HashSet<>(Arrays.asList(7L)), "attachName", "new"),
            map("position", "other", "mappingId", "m3", "attachIds", new HashSet<>(Arrays.asList(8L)))));
        List<DynamicObject> entries = load("conm_purcontract", 100L).getDynamicObjectCollection("attachmententry");
        // There are four entries before and four after. m3, whose only item had position other, is
        // expected to be dropped, m9 to be appended at the end, and the source A entry to keep its
        // place after m2.
        assertEquals(4, entries.size());
        assertEquals(Arrays.asList("m1", "m2", null, "m9"), Arrays.asList(entries.get(0).get("mappingid"),
            entries.get(1).get("mappingid"), entries.get(2).get("mappingid"), entries.get(3).get("mappingid")));
        // The ids are compared as sets because the input was a HashSet with no fixed order. The
        // remark is expected to land in attachcomment.
        assertEquals(new HashSet<>(Arrays.asList(2L, 5L)), new HashSet<>(attachIds(entries.get(0))));
        assertEquals("contract.pdf", entries.get(0).getString("attachname"));
        assertEquals("signed", entries.get(0).getString("attachcomment"));
        // m2 got an empty id set, so its entry is expected to stay with no attachments rather than
        // be removed like m3.
        assertEquals(0, attachIds(entries.get(1)).size());
        assertEquals(Arrays.asList(4L), attachIds(entries.get(2)));
        assertEquals(Arrays.asList(7L), attachIds(entries.get(3)));
        // The entry created for the new mapping m9 is expected to be marked with source B, like
        // the other synced entries.
        assertEquals("B", entries.get(3).getString("attachsource"));
    }

    @Test
    void theSuppliersConfirmIsRecordedAndUnconfirmClearsTheConfirmer() {
        saved("conm_purcontract", "id", 100L);
        saved("conm_purcontract", "id", 101L);
        Date time = new Date();
        // Both ids are confirmed in one call. Contract 101 is checked here; 100 is kept for the
        // later reject and unconfirm steps.
        service.operateInfoSync("conm_purcontract", new Object[] {100L, 101L}, "confirm", 7L, time);
        DynamicObject confirmed = load("conm_purcontract", 101L);
        // Confirm is expected to give status B, the operator id 7 as confirmer and the passed time
        // as confirmdate.
        assertEquals(Arrays.asList("B", 7L, time), Arrays.asList(confirmed.get("confirmstatus"),
            confirmed.get("confirmer"), confirmed.get("confirmdate")));
        service.operateInfoSync("conm_purcontract", new Object[] {100L}, "reject", 7L, time);
        assertEquals("C", load("conm_purcontract", 100L).getString("confirmstatus"));
        // After reject has set status C, unconfirm is expected to set A and to null both confirmer
        // and confirmdate.
        service.operateInfoSync("conm_purcontract", new Object[] {100L}, "unconfirm", 7L, time);
        DynamicObject unconfirmed = load("conm_purcontract", 100L);
        assertEquals("A", unconfirmed.getString("confirmstatus"));
        assertNull(unconfirmed.get("confirmer"));
        assertNull(unconfirmed.get("confirmdate"));
        // The same id 100 under conm_salcontract must leave the purchase contract at A, so the
        // entity key, not only the id, picks the bill to update.
        service.operateInfoSync("conm_salcontract", new Object[] {100L}, "confirm", 7L, time);
        assertEquals("A", load("conm_purcontract", 100L).getString("confirmstatus"));
    }
}
