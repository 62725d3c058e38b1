// Stand-in for the platform's kd.bos.algo.Row: one row of a DataSet, read by column name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class Row {

    private final Map<String, Integer> index;
    private final Object[] values;

    Row(Map<String, Integer> index, Object[] values) {
        this.index = index;
        this.values = values;
    }

    public Object get(String name) {
        Integer i = index.get(DataSet.key(name));
        if (i == null) {
            throw new IllegalArgumentException("no column '" + name + "' in " + index.keySet());
        }
        return i < values.length ? values[i] : null;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : String.valueOf(v);
    }

    public Long getLong(String name) {
        Object v = get(name);
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        BigDecimal d = DataSet.toDecimal(v);
        return d == null ? null : d.longValue();
    }

    public Integer getInteger(String name) {
        Object v = get(name);
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        BigDecimal d = DataSet.toDecimal(v);
        return d == null ? null : d.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return DataSet.toDecimal(get(name));
    }

    public Boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return DataSet.toDecimal(v).signum() != 0;
        }
        String s = String.valueOf(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        return s.equals("1") || s.equalsIgnoreCase("true");
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        throw new IllegalArgumentException("column '" + name + "' is not a date: " + v);
    }
}
