// Stand-in for the host platform's app metadata cache: the app whose bos_devportal_bizapp row has
// the given number, or null when there is none.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "id",
                new QFilter[]{new QFilter("number", "=", appNumber)})) {
            return new AppInfo(app.getString("id"));
        }
        return null;
    }
}
