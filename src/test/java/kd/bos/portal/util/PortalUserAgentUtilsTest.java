/*
 * Checks PortalUserAgentUtils.isMobile on user-agent strings and on the user agent held in the
 * current RequestContext. A phone user agent counts as mobile, and an OpenHarmony one counts only
 * when marked Phone, not Tablet. Desktop and empty strings don't count. From the context, an iPad
 * user agent counts and a null one doesn't.
 */
package kd.bos.portal.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;

class PortalUserAgentUtilsTest {

    @Test
    void isMobileByUserAgent() {
        assertTrue(PortalUserAgentUtils.isMobile("Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X)"));
        assertTrue(PortalUserAgentUtils.isMobile("Mozilla/5.0 (Phone; OpenHarmony 4.0) Mobile Safari"));
        assertFalse(PortalUserAgentUtils.isMobile("Mozilla/5.0 (Tablet; OpenHarmony 4.0) Safari"));
        assertFalse(PortalUserAgentUtils.isMobile("Mozilla/5.0 (Windows NT 10.0; Win64; x64)"));
        assertFalse(PortalUserAgentUtils.isMobile(""));

        RequestContext rc = new RequestContext();
        rc.setUserAgent("Mozilla/5.0 (iPad; CPU OS 16_0)");
        RequestContext.set(rc);
        assertTrue(PortalUserAgentUtils.isMobile());
        // A null user agent in the context must give false.
        rc.setUserAgent(null);
        assertFalse(PortalUserAgentUtils.isMobile());
    }
}
