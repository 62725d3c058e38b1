/*
 * Resets the shared in-memory host before every test and seeds the master data that the contract
 * service tests build on. The helpers take alternating name/value arguments to build unsaved bills
 * and entry rows, maps and CommonParam payloads. They also save and reload bills and run SQL
 * against the "scm" route. The write-back tests check results through two of these paths: loading
 * the bill back for amounts, or reading rows with `first` for the AP/AR tables.
 */
package kd.scmc.conm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ObjectStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sup.mservice.CooperateServiceImpl;

/**
 * Seeds shared by the tests: every test starts from an empty store and database, with a currency (1), the units
 * box (11, precision 2) and pcs (12, precision 0) where 1 box = 12 pcs, a material (21) and a collaborating supplier (31).
 */
abstract class ConmTestBase {

    /**
     * Reassigned by resetHost before each test, so subclasses can pass these as reference fields
     * without sharing objects between tests.
     */
    protected DynamicObject currency;
    protected DynamicObject box;
    protected DynamicObject pcs;
    protected DynamicObject material;
    protected DynamicObject supplier;

    /**
     * The stores are cleared before anything is saved, so the seeds land in an empty store. User 7
     * is what the signature test expects as the operator in cooperate messages.
     */
    @BeforeEach
    void resetHost() {
        ObjectStore.reset();
        DB.reset();
        BaseECService.reset();
        CooperateServiceImpl.RECEIVED.clear();
        RequestContext.get().setCurrUserId(7L);
        currency = saved("bd_currency", "id", 1L, "amtprecision", 2);
        box = saved("bd_measureunits", "id", 11L, "precision", 2, "precisionaccount", "1");
        pcs = saved("bd_measureunits", "id", 12L, "precision", 0, "precisionaccount", "1");
        material = saved("bd_material", "id", 21L, "masterid", 21L);
        // A conversion row keyed by material, source unit box and target unit pcs at 12/1; the
        // write-back tests rely on it to turn 42 pcs into 3.5 box at box precision 2.
        saved("bd_measureunitconv", "material", material, "measureunit", box, "desmuid", pcs,
            "numerator", dec(12), "denominator", dec(1));
        // issuppcolla true is what makes this supplier receive cooperate messages; the signature
        // test uses supplier 32 with false to show no message is sent.
        supplier = saved("bd_supplier", "id", 31L, "masterid", 31L, "issuppcolla", true);
    }

    /**
     * Builds a new bill of the entity and fills it, without saving, so tests can add rows before
     * calling save.
     */
    static DynamicObject obj(String entity, Object... namesAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        set(obj, namesAndValues);
        return obj;
    }

    /**
     * Appends a row to the named entry collection of the parent; it is stored only when the parent
     * is saved.
     */
    static DynamicObject row(DynamicObject parent, String entry, Object... namesAndValues) {
        DynamicObject row = parent.getDynamicObjectCollection(entry).addNew();
        set(row, namesAndValues);
        return row;
    }

    /**
     * Returns the same object it saved, so save(obj(...)) and contract(...) calls can be chained.
     */
    static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    static DynamicObject saved(String entity, Object... namesAndValues) {
        return save(obj(entity, namesAndValues));
    }

    /**
     * Reads the stored bill back by id, which is how tests see what a service wrote rather than
     * their own in-memory copy.
     */
    static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Pairs run name, value; every name must be a String, and an odd number of arguments throws
     * when the last name has no value.
     */
    static void set(DynamicObject obj, Object... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            obj.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
    }

    /**
     * Same pairing as set; a repeated name keeps the later value.
     */
    static Map<String, Object> map(Object... namesAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Copies into an ArrayList so the result can grow, unlike the fixed-size list from
     * Arrays.asList.
     */
    @SafeVarargs
    static List<Map<String, Object>> list(Map<String, Object>... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * Builds the payload shape execute is called with in these tests: "method" names the service
     * method, "list" holds the maps it processes.
     */
    @SafeVarargs
    static CommonParam param(String method, Map<String, Object>... items) {
        CommonParam param = new CommonParam();
        param.put("method", method);
        param.put("list", list(items));
        return param;
    }

    /**
     * Goes through toString so dec(12), dec("3.5") and a BigDecimal all give an exact decimal,
     * e.g. dec(0.1) gives 0.1 rather than the binary double.
     */
    static BigDecimal dec(Object value) {
        return new BigDecimal(value.toString());
    }

    /**
     * Uses compareTo, so scale is ignored: expected 3.5 passes against an actual 3.50.
     */
    static void assertDec(Object expected, BigDecimal actual) {
        assertEquals(0, dec(expected).compareTo(actual), () -> "expected " + expected + " but was " + actual);
    }

    /**
     * The explicit Object[] type argument makes the whole params array one batch row, so the
     * statement runs once with params bound in order.
     */
    static void sql(String sql, Object... params) {
        DB.executeBatch(DBRoute.of("scm"), sql, Arrays.<Object[]>asList(params));
    }

    /**
     * Returns the first row of the query, or null when it has none.
     */
    static Row first(String sql) {
        try (DataSet rows = DB.queryDataSet("test", DBRoute.of("scm"), sql)) {
            return rows.hasNext() ? rows.next() : null;
        }
    }
}
