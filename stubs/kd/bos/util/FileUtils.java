// Stand-in for the host platform's file helpers: cleans a path string of control characters and
// checks that a file URL climbs out of no folder ("..").
package kd.bos.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import kd.bos.exception.KDBizException;

public class FileUtils {
    public static String cleanString(String str) {
        StringBuilder clean = new StringBuilder(str.length());
        str.chars().filter(c -> !Character.isISOControl(c)).forEach(c -> clean.append((char) c));
        return clean.toString();
    }

    public static String checkFileUrl(String fileUrl) {
        if (fileUrl == null) {
            return null;
        }
        String decoded;
        try {
            decoded = URLDecoder.decode(fileUrl, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            decoded = fileUrl;
        }
        for (String part : decoded.split("[/\\\\?&=]")) {
            if ("..".equals(part.trim())) {
                throw new KDBizException("illegal file url: " + fileUrl);
            }
        }
        return fileUrl;
    }
}
