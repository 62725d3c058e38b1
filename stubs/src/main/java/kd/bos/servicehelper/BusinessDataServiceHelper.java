// Stand-in for the platform's BusinessDataServiceHelper: new, load and load-by-filter over the in-memory ObjectStore.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(new DynamicObjectType(entity));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = pk == null ? null : ObjectStore.load(type.getName(), pk);
            if (obj != null) {
                found.add(obj);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return ObjectStore.load(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        List<DynamicObject> found = ObjectStore.find(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        ObjectStore.find(entity, filters).forEach(obj -> found.put(obj.getPkValue(), obj));
        return found;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters,
        String orderBy) {
        // The orderBy and fields arguments are ignored in this stub, so whole objects come back in
        // store order, whereas the platform loads only the listed fields and sorts by orderBy.
        return loadFromCache(entity, fields, filters);
    }
}
