// Stand-in for the host platform's permission service: function permissions and data rules.
package kd.bos.permission.api;

import java.util.List;
import java.util.Map;

public interface PermissionService {
    boolean checkPermission(long userId, String appId, String entityNum, String permItemId);

    Map<Object, Boolean> checkOperationRule(long userId, String entityNum, String operateKey, List<Object> billPkIds, StringBuilder message);
}
