// Stand-in for the host platform's user service: avatar paths from bos_user.picturefield. A full path
// turns a stored relative path into an absolute URL under the domain context URL (UrlService).
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;

public class UserServiceHelper {
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean isGetFullPath) {
        Map<Long, String> paths = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "id, picturefield", new QFilter[] {new QFilter("id", "in", userIds)})) {
            String path = row.getString("picturefield");
            if (path != null && !path.isEmpty() && isGetFullPath && !path.startsWith("http")) {
                path = UrlService.getDomainContextUrl() + (path.startsWith("/") ? "" : "/") + path;
            }
            paths.put(row.getLong("id"), path);
        }
        return paths;
    }
}
