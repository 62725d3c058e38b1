// Stand-in for the supply-chain base application's CommonUtils.
package kd.mpscmm.msbd.common.utils;

import java.util.Collection;
import java.util.Map;

public class CommonUtils {

    /** True for null and for an empty map, collection or string. */
    public static boolean isNull(Object value) {
        return value == null || value instanceof Map && ((Map<?, ?>) value).isEmpty()
            || value instanceof Collection && ((Collection<?>) value).isEmpty()
            || value instanceof String && ((String) value).isEmpty();
    }
}
