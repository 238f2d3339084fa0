// Stand-in for the host platform's delete service: removes rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(MainEntityType type, Object[] pks) {
        return DataStore.delete(type.getName(), pks);
    }

    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.delete(entityName, filters);
    }
}
