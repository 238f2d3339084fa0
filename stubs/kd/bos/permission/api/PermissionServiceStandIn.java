// Stand-in for the host platform's permission service, answering from seeded rows:
// perm_funcperm (user, entitynum, permitem, appid: a grant; a blank appid grants in every app) and
// perm_datarule (user, entitynum, operation, billpkid: the bills an operation's data rule lets the
// user reach; a user with no rule for the entity and operation reaches every bill).
package kd.bos.permission.api;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PermissionServiceStandIn implements PermissionService {
    @Override
    public boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        DynamicObject[] grants = BusinessDataServiceHelper.load("perm_funcperm", "id", new QFilter[]{
                new QFilter("user", "=", userId), new QFilter("entitynum", "=", entityNum), new QFilter("permitem", "=", permItemId)});
        for (DynamicObject grant : grants) {
            String grantApp = grant.getString("appid");
            if (grantApp == null || grantApp.isBlank() || appId == null || appId.isBlank() || grantApp.equals(appId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Map<Object, Boolean> checkOperationRule(long userId, String entityNum, String operateKey, List<Object> billPkIds, StringBuilder message) {
        DynamicObject[] rules = BusinessDataServiceHelper.load("perm_datarule", "id", new QFilter[]{
                new QFilter("user", "=", userId), new QFilter("entitynum", "=", entityNum), new QFilter("operation", "=", operateKey)});
        Set<String> reachable = new HashSet<>();
        for (DynamicObject rule : rules) {
            reachable.add(rule.getString("billpkid"));
        }
        Map<Object, Boolean> result = new LinkedHashMap<>();
        for (Object pk : billPkIds) {
            boolean allowed = rules.length == 0 || reachable.contains(String.valueOf(pk));
            result.put(pk, allowed);
            if (!allowed) {
                message.append(entityNum).append(' ').append(operateKey).append(": no data permission for ").append(pk).append('\n');
            }
        }
        return result;
    }
}
