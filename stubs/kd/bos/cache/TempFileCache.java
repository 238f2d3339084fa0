// Stand-in for the host platform's temporary-file cache: keeps bytes under a config key and id.
package kd.bos.cache;

import java.io.InputStream;
import java.util.Map;

public interface TempFileCache {
    /** Keeps the bytes for the timeout (seconds) and gives back the configKey and id that address them. */
    Map<String, String> save(String fileName, byte[] data, int timeout);

    Map<String, String> save(String fileName, InputStream in, int timeout);
}
