// Stand-in for the host platform's string helpers: hands on to commons-lang3; join(collection)
// joins the items with commas.
package kd.bos.dataentity.utils;

import java.util.Collection;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
    public static String join(Collection<?> items) {
        return join(items, ",");
    }

    /** Blank for null or a value whose text is blank (any object, e.g. a pk or a Boolean). */
    public static boolean isBlank(Object value) {
        return value == null || isBlank(value.toString());
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }
}
