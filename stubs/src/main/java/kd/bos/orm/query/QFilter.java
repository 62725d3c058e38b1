// Stand-in for the platform's query filter: one condition on a property (a head field or an entry field).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    /** Whether a property's value meets this condition: numbers compare by value, dates by time. */
    public boolean test(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "in":
                return values().stream().anyMatch(v -> same(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> same(actual, v));
            case ">=":
                return actual != null && value != null && compare(actual, value) >= 0;
            default:
                // Operators other than =, in, not in and >= throw in this stub, while the
                // platform's QFilter also accepts others such as <, != and like.
                throw new IllegalArgumentException("unsupported filter operator " + cp);
        }
    }

    private Collection<?> values() {
        return value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
    }

    private static boolean same(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == expected;
        }
        return compare(actual, expected) == 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object actual, Object expected) {
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
            if (actual == null) {
                return -1;
            }
        }
        if (actual instanceof Number && expected instanceof Number) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString()));
        }
        if (actual instanceof Date && expected instanceof Date) {
            return Long.compare(((Date) actual).getTime(), ((Date) expected).getTime());
        }
        if (actual.getClass() == expected.getClass() && actual instanceof Comparable) {
            return ((Comparable) actual).compareTo(expected);
        }
        return actual.equals(expected) ? 0 : 1;
    }
}
