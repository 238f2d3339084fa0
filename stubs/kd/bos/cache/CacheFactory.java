// Stand-in for the host platform's cache factory: per-region distributed caches and the
// temporary-file cache, whose files live in a distributed-cache region under configKey + id.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private static final String TEMP_FILE_REGION = "tempfile";

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return new DistributeSessionlessCache(region);
    }

    /**
     * The policy is ignored and the plain region cache is returned, whereas the platform applies
     * its read-from-slave and write-to-slave flags.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return getDistributeSessionlessCache(region);
    }

    public TempFileCache getTempFileCache() {
        return new TempFiles();
    }

    private static final class TempFiles implements TempFileCache, TempFileCacheDownloadable {
        private final DistributeSessionlessCache files = new DistributeSessionlessCache(TEMP_FILE_REGION);

        public Map<String, String> save(String fileName, byte[] data, int timeout) {
            String configKey = TEMP_FILE_REGION;
            String id = UUID.randomUUID().toString().replace("-", "");
            files.put(configKey + id, Base64.getEncoder().encodeToString(data), timeout);
            return Map.of("configKey", configKey, "id", id);
        }

        public Map<String, String> save(String fileName, InputStream in, int timeout) {
            try (InputStream stream = in) {
                return save(fileName, stream.readAllBytes(), timeout);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public Content get(String configKey, String id) {
            String data = files.get(configKey + id);
            return data == null ? null : () -> new ByteArrayInputStream(Base64.getDecoder().decode(data));
        }
    }
}
