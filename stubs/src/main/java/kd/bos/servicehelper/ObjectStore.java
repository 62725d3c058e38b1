// Stand-in for the platform's business-object storage: an in-memory store of saved objects, by entity and pk.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class ObjectStore {

    private static final Map<String, Map<Object, DynamicObject>> ENTITIES = new HashMap<>();

    private static long nextId = 1_000_000_000L;

    private ObjectStore() {
    }

    /** Empties the store (tests and the start). */
    public static synchronized void reset() {
        ENTITIES.clear();
    }

    /** Gives ids to the object and its entry rows that have none, and keeps a deep copy of it. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        ENTITIES.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>())
            .put(key(obj.getPkValue()), copy(obj));
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject obj = table(entity).get(key(pk));
        return obj == null ? null : copy(obj);
    }

    /** Copies of the objects whose head meets the head filters and that have an entry row meeting the entry filters. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            String entry = entryName(obj, Collections.emptyList(), filters);
            if (!rows(obj, entry, filters).isEmpty()) {
                found.add(copy(obj));
            }
        }
        return found;
    }

    /** Flat rows: one a row of the entry that the fields or filters name, keyed by each field's alias or path. */
    public static synchronized List<DynamicObject> query(String entity, String fields, QFilter[] filters) {
        List<String[]> items = fields(fields);
        List<String> paths = new ArrayList<>();
        items.forEach(item -> paths.add(item[0]));
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            String entry = entryName(obj, paths, filters);
            for (DynamicObject row : rows(obj, entry, filters)) {
                DynamicObject flat = new DynamicObject(obj.getDataEntityType());
                for (String[] item : items) {
                    boolean inEntry = entry != null && item[0].startsWith(entry + ".");
                    flat.values().put(item[1], inEntry ? value(row, item[0].substring(entry.length() + 1))
                        : value(obj, item[0]));
                }
                result.add(flat);
            }
        }
        return result;
    }

    /** Each field of a comma-separated list as {path, alias}: `path`, `path alias` or `path as alias`. */
    static List<String[]> fields(String fields) {
        List<String[]> items = new ArrayList<>();
        for (String field : fields.split(",")) {
            String[] parts = field.trim().split("\\s+(?i:as)\\s+|\\s+");
            items.add(new String[] {parts[0], parts[parts.length - 1]});
        }
        return items;
    }

    /**
     * The entry rows to list: every row meeting the entry filters, the head itself when no entry is named, or one
     * empty (null) row when the entry has no row and no filter names it; none when the head filters fail.
     */
    private static List<DynamicObject> rows(DynamicObject obj, String entry, QFilter[] filters) {
        List<QFilter> entryFilters = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (entry != null && filter.getProperty().startsWith(entry + ".")) {
                entryFilters.add(filter);
            } else if (!filter.test(value(obj, filter.getProperty()))) {
                return Collections.emptyList();
            }
        }
        if (entry == null) {
            return Collections.singletonList(obj);
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
            if (entryFilters.stream().allMatch(f -> f.test(value(row, f.getProperty().substring(entry.length() + 1))))) {
                rows.add(row);
            }
        }
        if (rows.isEmpty() && entryFilters.isEmpty()) {
            rows.add(null);
        }
        return rows;
    }

    private static String entryName(DynamicObject obj, List<String> paths, QFilter[] filters) {
        List<String> names = new ArrayList<>(paths);
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            names.add(filter.getProperty());
        }
        for (String name : names) {
            int dot = name.indexOf('.');
            if (dot > 0 && obj.values().get(name.substring(0, dot)) instanceof DynamicObjectCollection) {
                return name.substring(0, dot);
            }
        }
        return null;
    }

    /** A property's value; a referenced object is given as its pk. */
    private static Object value(DynamicObject obj, String path) {
        Object value = obj == null ? null : obj.get(path);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return ENTITIES.getOrDefault(entity, Collections.emptyMap());
    }

    private static Object key(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getPkValue() == null) {
            obj.set("id", nextId++);
        }
        for (Object value : obj.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(ObjectStore::assignIds);
            }
        }
    }

    private static DynamicObject copy(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        obj.values().forEach((name, value) -> copy.values().put(name, copyValue(value)));
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            return copy((DynamicObject) value);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType());
            rows.forEach(row -> copy.add(copy(row)));
            return copy;
        }
        return value;
    }
}
