// Stand-in for the host platform's business data service: new objects of a schema entity and
// whole rows loaded from the in-memory store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.load(EntityMetadataCache.getDataEntityType(entityName).getName(), pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] rows = load(entityName, selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * The selectFields argument is ignored here, so whole stored rows come back, while the
     * platform's load fills only the named fields.
     */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.query(EntityMetadataCache.getDataEntityType(entityName).getName(), filters);
        return rows.toArray(new DynamicObject[0]);
    }
}
