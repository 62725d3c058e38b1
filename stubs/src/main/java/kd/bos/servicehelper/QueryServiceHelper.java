// Stand-in for the platform's QueryServiceHelper: flat rows of the in-memory ObjectStore, as objects or a DataSet.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entity));
        rows.addAll(ObjectStore.query(entity, fields, filters));
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters,
        String orderBy) {
        List<String> columns = new ArrayList<>();
        ObjectStore.fields(fields).forEach(item -> columns.add(item[1]));
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject flat : ObjectStore.query(entity, fields, filters)) {
            rows.add(flat.values().values().toArray());
        }
        DataSet dataSet = new DataSet(columns, rows);
        return orderBy == null ? dataSet : dataSet.orderBy(orderBy.split(","));
    }
}
