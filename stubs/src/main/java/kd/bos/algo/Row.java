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
        return DataSet.toDecimal(v).signum() != 0;
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }
}
