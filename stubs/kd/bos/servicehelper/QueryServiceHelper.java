// Stand-in for the host platform's query service: flat rows of the selected fields ("a.b" follows
// a reference, "x as y" renames) from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        EntityType rowType = new EntityType(entityName, entityName, null);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (DynamicObject row : DataStore.query(entityName, filters)) {
            DynamicObject flat = new DynamicObject(rowType);
            for (String field : selectFields.split(",")) {
                String[] parts = field.trim().split("(?i)\\s+as\\s+");
                flat.set(parts[parts.length - 1].trim(), QFilter.valueOf(row, parts[0]));
            }
            result.add(flat);
        }
        return result;
    }

    public static boolean exists(String entityName, Object pk) {
        return DataStore.load(entityName, pk) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.query(entityName, filters).isEmpty();
    }

    /**
     * The orderBy argument is ignored here, so keys come in the store's insertion order rather
     * than sorted by it.
     */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : DataStore.query(entityName, filters)) {
            if (top >= 0 && pks.size() >= top) {
                break;
            }
            pks.add(row.getPkValue());
        }
        return pks;
    }
}
