// Replacement for the accounts-payable application's tolerance matching (fi/ap/ToleranceMatchService): schemes ap_tolerance from the store.
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ToleranceMatchServiceImpl {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * Matches each param to the first scheme of the target entity whose set supplier, currency and org equal the
     * param's: none puts its pk in failtomatch; one puts it in overpks when the control value passes the contrast
     * value grown by the scheme's rate (percent), rounded to the param's precision.
     */
    public Map<String, Object> getAllResult(String srcEntity, String targetEntity, String srcField, String targetField,
        List<Map<String, Object>> params) {
        List<Object> overPks = new ArrayList<>();
        List<Object> failToMatch = new ArrayList<>();
        List<DynamicObject> schemes = new ArrayList<>(BusinessDataServiceHelper.loadFromCache("ap_tolerance",
            "targetentity,supplier,currency,org,rate", new QFilter("targetentity", "=", targetEntity).toArray()).values());
        for (Map<String, Object> param : params) {
            DynamicObject scheme = schemes.stream()
                .filter(s -> matches(s, "supplier", param.get("bd_supplier")) && matches(s, "currency", param.get("bd_currency"))
                    && matches(s, "org", param.get("bos_org")))
                .findFirst().orElse(null);
            if (scheme == null) {
                failToMatch.add(param.get("pk"));
                continue;
            }
            BigDecimal limit = ((BigDecimal) param.get("contrastvalue")).multiply(HUNDRED.add(scheme.getBigDecimal("rate")))
                .divide(HUNDRED);
            Integer precision = (Integer) param.get("precision");
            if (precision != null) {
                limit = limit.setScale(precision, RoundingMode.HALF_UP);
            }
            if (((BigDecimal) param.get("controlvalue")).compareTo(limit) > 0) {
                overPks.add(param.get("pk"));
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("overpks", overPks);
        result.put("failtomatch", failToMatch);
        return result;
    }

    private static boolean matches(DynamicObject scheme, String field, Object value) {
        long set = scheme.getLong(field);
        return set == 0L || value instanceof Number && ((Number) value).longValue() == set;
    }
}
