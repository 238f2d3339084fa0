/*
 * Classifies a user-agent string as mobile using case-insensitive regex searches. Any Android,
 * iPhone or iPad match counts as mobile; otherwise Harmony and Mobile must both appear somewhere
 * in the string. The no-argument overload applies this to the current request's user agent.
 */
package kd.bos.portal.util;

import java.util.regex.Pattern;

import kd.bos.context.RequestContext;

public class PortalUserAgentUtils {
    /**
     * Case-insensitive, so iphone or ANDROID also match.
     */
    private static final Pattern MOBILE_PATTERN = Pattern.compile("Android|iPhone|iPad", Pattern.CASE_INSENSITIVE);
    private static final Pattern HARMONY_PATTERN = Pattern.compile("Harmony", Pattern.CASE_INSENSITIVE);
    private static final Pattern MOBILE_KEYWORD_PATTERN = Pattern.compile("Mobile", Pattern.CASE_INSENSITIVE);

    public static boolean isMobile(String userAgent) {
        if (userAgent != null && !userAgent.isEmpty()) {
            boolean hasMobileDevice = MOBILE_PATTERN.matcher(userAgent).find();
            if (hasMobileDevice) {
                return hasMobileDevice;
            } else {
                boolean hasHarmony = HARMONY_PATTERN.matcher(userAgent).find();
                boolean hasMobile = MOBILE_KEYWORD_PATTERN.matcher(userAgent).find();
                // For example, a string containing HarmonyOS and Mobile yields true, while
                // HarmonyOS alone on a tablet-style agent yields false.
                return hasHarmony && hasMobile;
            }
        } else {
            // A null or empty user agent is never treated as mobile.
            return false;
        }
    }

    public static boolean isMobile() {
        return isMobile(RequestContext.get().getUserAgent());
    }

}
