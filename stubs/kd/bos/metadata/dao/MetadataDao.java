// Stand-in for the host platform's metadata DAO: an app's number from its bos_devportal_bizapp row.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MetadataDao {
    public static String getAppNumberByAppId(String appId) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
        return app == null ? null : app.getString("number");
    }
}
