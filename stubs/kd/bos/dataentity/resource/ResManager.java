// Stand-in for the host platform's resource manager: returns the given default text, formatted when asked.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

public class ResManager {
    public static String loadKDString(String defaultText, String resourceId, String module, Object... args) {
        return args == null || args.length == 0 ? defaultText : String.format(defaultText, args);
    }

    /** The text in the given language: the default text, as there are no translations here. */
    public static String loadKDString(Lang lang, String defaultText, String resourceId, String module) {
        return defaultText;
    }

    public static LocaleString getLocaleString(String defaultText, String resourceId, String module) {
        return new LocaleString(defaultText);
    }
}
