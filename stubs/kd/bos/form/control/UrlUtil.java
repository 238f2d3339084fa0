// Stand-in for the host platform's URL helper: the raw (still encoded) value of a query parameter.
package kd.bos.form.control;

public class UrlUtil {
    public static String getParam(String url, String name) {
        int start = url == null ? -1 : url.indexOf('?');
        if (start < 0) {
            return null;
        }
        for (String pair : url.substring(start + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }
}
