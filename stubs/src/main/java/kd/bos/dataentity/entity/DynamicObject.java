// Stand-in for the platform's business object: a type and named values, with no declared field list.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The live values, by name (the stand-in store copies objects through them). */
    public Map<String, Object> values() {
        return values;
    }

    public Object getPkValue() {
        return get("id");
    }

    /** A name held as it is (a flat query row's dotted key) or a dotted path through referenced objects. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object ref = values.get(name.substring(0, dot));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).get(name.substring(dot + 1));
            }
        }
        return null;
    }

    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        Object ref = dot > 0 && !values.containsKey(name) ? values.get(name.substring(0, dot)) : null;
        if (ref instanceof DynamicObject) {
            ((DynamicObject) ref).set(name.substring(dot + 1), value);
        } else {
            values.put(name, value);
        }
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public long getLong(String name) {
        Number value = number(get(name));
        return value == null ? 0L : value.longValue();
    }

    public int getInt(String name) {
        Number value = number(get(name));
        return value == null ? 0 : value.intValue();
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(get(name));
    }

    /** A referenced object; a field that holds only an id gives a reference object whose pk is that id. */
    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        DynamicObject ref = new DynamicObject(new DynamicObjectType(name));
        ref.set("id", value);
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name));
        values.put(name, rows);
        return rows;
    }

    private static Number number(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return (Number) value;
    }
}
