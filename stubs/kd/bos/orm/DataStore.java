// Stand-in for the host platform's database behind the ORM: one in-memory store of rows per
// entity, shared by the service helpers. Saving assigns ids to new rows and entry rows; rows are
// copied in and out.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Every method is synchronized and the rows live in static maps for the whole JVM, so data stays
 * shared across callers until it is deleted. Entity names match case-insensitively, and rows are
 * keyed by String.valueOf of the pk, so 5 and "5" name the same row.
 */
public class DataStore {
    private static final Map<String, Map<String, DynamicObject>> ROWS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private static String key(Object pk) {
        return String.valueOf(pk);
    }

    private static synchronized Map<String, DynamicObject> table(String entity) {
        return ROWS.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static synchronized Object save(DynamicObject row) {
        Object pk = row.getPkValue();
        if (pk == null || "0".equals(key(pk)) || "".equals(key(pk))) {
            pk = ID.genLongId();
            row.set("id", pk);
        }
        for (String property : row.getDataEntityType().getProperties().keySet()) {
            if (row.getDataEntityType().getEntry(property) != null) {
                for (DynamicObject entryRow : (DynamicObjectCollection) row.get(property)) {
                    if (entryRow.getPkValue() == null) {
                        entryRow.set("id", ID.genLongId());
                    }
                }
            }
        }
        row.getDataEntityState().setFromDatabase(true);
        table(row.getDataEntityType().getName()).put(key(pk), row.copy());
        return pk;
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject row = pk == null ? null : table(entity).get(key(pk));
        return row == null ? null : row.copy();
    }

    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            if (QFilter.matchAll(row, filters)) {
                result.add(row.copy());
            }
        }
        return result;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> rows = query(entity, filters);
        rows.forEach(row -> table(entity).remove(key(row.getPkValue())));
        return rows.size();
    }

    public static synchronized int delete(String entity, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += table(entity).remove(key(pk)) == null ? 0 : 1;
        }
        return count;
    }
}
