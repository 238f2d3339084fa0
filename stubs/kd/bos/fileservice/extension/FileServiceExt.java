// Stand-in for the host platform's file-service extension: maps a requested path to the real path
// of the stored file. The local file service stores files under their own path, so a plain path
// maps to itself; a picture path bound to its entity (URL-safe Base64 of the encrypted
// "<URL-encoded path>&<entity>") maps to the path inside it.
package kd.bos.fileservice.extension;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.bos.encrypt.Encrypters;

public class FileServiceExt {
    public String getRealPath(String path) {
        if (path == null) {
            return null;
        }
        try {
            String text = new String(Base64.getUrlDecoder().decode(path.startsWith("/") ? path.substring(1) : path), StandardCharsets.UTF_8);
            if (!Encrypters.isEncrypted(text)) {
                return path;
            }
            String bound = Encrypters.decode(text);
            int amp = bound.lastIndexOf('&');
            return URLDecoder.decode(amp < 0 ? bound : bound.substring(0, amp), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return path;
        }
    }
}
