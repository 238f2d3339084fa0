// Stand-in for the host platform's session link helper: appends the current session, encrypted, as
// the kd_auth_code parameter, so the link works in a request that carries no session cookie.
package kd.bos.session;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.context.RequestContext;
import kd.bos.encrypt.Encrypters;

public class EncreptSessionUtils {
    public static String encryptSession(String url) {
        String sessionId = RequestContext.get().getGlobalSessionId();
        if (sessionId == null) {
            return url;
        }
        String code = URLEncoder.encode(Encrypters.encode(sessionId), StandardCharsets.UTF_8);
        return url + (url.contains("?") ? "&" : "?") + "kd_auth_code=" + code;
    }
}
