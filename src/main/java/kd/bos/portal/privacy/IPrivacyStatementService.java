/*
 * The privacy statement service: whether the current user still has to sign the statements of
 * the given privacy types.
 */
package kd.bos.portal.privacy;

import java.util.List;
import java.util.Map;

public interface IPrivacyStatementService {

    Map<String, Object> checkNeedSignPrivacy(List<String> privacyTypes);
}
