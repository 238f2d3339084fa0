// Stand-in for the host platform's readable temporary-file cache: serves the kept bytes back.
package kd.bos.cache.tempfile;

import java.io.InputStream;

public interface TempFileCacheDownloadable {
    Content get(String configKey, String id);

    interface Content {
        InputStream getInputStream();
    }
}
