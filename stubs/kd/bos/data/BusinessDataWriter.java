// Stand-in for the host platform's low-level data writer: deletes the matching rows of the store.
package kd.bos.data;

import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataWriter {
    public static void delete(String entityName, QFilter[] filters) {
        DataStore.delete(entityName, filters);
    }
}
