// Stand-in for the host platform's request-context view of the data layer: the current RequestContext.
package kd.bos.db;

import kd.bos.context.RequestContext;

public abstract class RequestContextInfo {
    protected String tenantId;

    public static RequestContextInfo get() {
        return RequestContext.get();
    }

    public String getTenantId() {
        return tenantId;
    }
}
