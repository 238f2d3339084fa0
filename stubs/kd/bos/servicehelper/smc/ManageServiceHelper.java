// Stand-in for the host platform's system-management helper: the ids of the clouds and apps marked
// disabled (field "disabled") in bos_devportal_bizcloud / bos_devportal_bizapp rows.
package kd.bos.servicehelper.smc;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ManageServiceHelper {
    public static Set<String> getDisabledAppIds() {
        return disabledIds("bos_devportal_bizapp");
    }

    public static Set<String> getDisabledCloudIds() {
        return disabledIds("bos_devportal_bizcloud");
    }

    private static Set<String> disabledIds(String entity) {
        Set<String> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter("disabled", "=", true)})) {
            ids.add(row.getString("id"));
        }
        return ids;
    }
}
