// Stand-in for the host platform's permission helper: function checks through the permission
// service, item names from perm_permitem rows (id = item id, name) and a user's admin-app range
// from a perm_adminrange row (user, appids as comma-separated text; no row = no range).
package kd.bos.servicehelper.permission;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return ServiceFactory.getService(PermissionService.class).checkPermission(userId, appId, entityNum, permItemId);
    }

    public static Map<String, Boolean> checkMultiPermItemInfos(long userId, String entityNum, Set<String> permItemIds) {
        Map<String, Boolean> result = new HashMap<>();
        for (String permItemId : permItemIds) {
            result.put(permItemId, checkPermission(userId, null, entityNum, permItemId));
        }
        return result;
    }

    public static String getPermItemNameById(String permItemId) {
        DynamicObject item = BusinessDataServiceHelper.loadSingle(permItemId, "perm_permitem");
        return item == null ? null : item.getString("name");
    }

    public static AdminAppResult getAdminApps(long userId) {
        DynamicObject range = BusinessDataServiceHelper.loadSingleFromCache("perm_adminrange", "id",
                new QFilter[]{new QFilter("user", "=", userId)});
        Set<String> appIds = new LinkedHashSet<>();
        if (range != null && range.getString("appids") != null) {
            for (String appId : range.getString("appids").split(",")) {
                if (!appId.isBlank()) {
                    appIds.add(appId.trim());
                }
            }
        }
        return new AdminAppResult(range != null, appIds);
    }
}
