/*
 * The login cache: per user key, the list of that user's login records (JSON texts), kept as one
 * JSON array in the LOGIN_USER region of the distributed cache.
 */
package kd.bos.login.util.cache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.util.JSONUtils;

public class CacheLoginUtils {

    private static final DistributeSessionlessCache CACHE =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("LOGIN_USER");

    /** The records under the key, oldest first; an empty array when there are none. */
    public static String[] getList(String key) {
        String json = CACHE.get(key);
        if (json == null || json.isEmpty()) {
            return new String[0];
        }
        try {
            return JSONUtils.cast(json, String[].class);
        } catch (IOException e) {
            throw new IllegalStateException("bad login cache under " + key, e);
        }
    }

    public static void removeList(String key) {
        CACHE.remove(key);
    }

    /** Removes the record at the index. */
    public static synchronized void removeListObject(String key, int index) {
        List<String> records = new ArrayList<>(Arrays.asList(getList(key)));
        records.remove(index);
        if (records.isEmpty()) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, SerializationUtils.toJsonString(records));
        }
    }
}
