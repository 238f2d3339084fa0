/*
 * Static facade over the privacy statement service, which is looked up through ServiceFactory on
 * every call. Both methods forward to the same checkNeedSignPrivacy call; the array variant first
 * wraps its argument in a fixed-size list view.
 */
package kd.bos.servicehelper.portal;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.portal.privacy.IPrivacyStatementService;
import kd.bos.service.ServiceFactory;

public class PrivacyStatementServiceHelper {
    private static IPrivacyStatementService getService() {
        return ServiceFactory.getService(IPrivacyStatementService.class);
    }

    public static Map<String, Object> checkNeedSignPrivacy(String[] privacyTypes) {
        return getService().checkNeedSignPrivacy(Arrays.asList(privacyTypes));
    }

    public static Map<String, Object> checkNeedSignPrivacyByList(List<String> privacyTypes) {
        return getService().checkNeedSignPrivacy(privacyTypes);
    }
}
