// Stand-in for the host platform's privacy statement service: the current user must sign each
// asked privacy type for which no bos_privacysign row of that user exists.
package kd.bos.portal.privacy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PrivacyStatementServiceStandIn implements IPrivacyStatementService {
    @Override
    public Map<String, Object> checkNeedSignPrivacy(List<String> privacyTypes) {
        long userId = RequestContext.get().getCurrUserId();
        List<String> unsigned = new ArrayList<>();
        for (String type : privacyTypes) {
            QFilter filter = new QFilter("user", "=", userId).and(new QFilter("privacytype", "=", type));
            if (!QueryServiceHelper.exists("bos_privacysign", filter.toArray())) {
                unsigned.add(type);
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("needSign", !unsigned.isEmpty());
        result.put("privacyTypes", unsigned);
        return result;
    }
}
