// Stand-in for the host platform's URL service: the public address of the web app, from the
// setting domain.contextUrl (or domain.contextUrl.<tenant code> for one tenant), else the client
// context path of the current request; without a trailing "/".
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {
    public static String getDomainContextUrl() {
        String url = System.getProperty("domain.contextUrl");
        if (url == null && RequestContext.get() != null) {
            url = RequestContext.get().getClientFullContextPath();
        }
        if (url == null) {
            throw new IllegalStateException("domain.contextUrl is not set");
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        String url = System.getProperty("domain.contextUrl." + tenantCode);
        if (url == null) {
            return getDomainContextUrl();
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
