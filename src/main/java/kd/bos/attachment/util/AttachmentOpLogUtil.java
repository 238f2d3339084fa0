package kd.bos.attachment.util;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.UrlUtil;

/**
 * Value conversions for attachment operation records and the bill-file mapping.
 */
public class AttachmentOpLogUtil {

    /** Location type of a blank URL: nothing to map. */
    private static final String LOCATION_NONE = "0";
    /** Location type of a URL that carries the file location in its path query parameter. */
    private static final String LOCATION_URL_PARAM = "1";
    /** Location type of any other file path or URL. */
    private static final String LOCATION_PATH = "2";

    /** The text of a value; null gives "". */
    public static String converString(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /** The long of a value; blank or not a number gives 0. */
    public static Long convertoLong(Object value) {
        try {
            return Long.parseLong(converString(value).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static String getLocationTypeByUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return LOCATION_NONE;
        }
        if (StringUtils.isNotBlank(UrlUtil.getParam(url, "path"))) {
            return LOCATION_URL_PARAM;
        }
        return LOCATION_PATH;
    }
}
