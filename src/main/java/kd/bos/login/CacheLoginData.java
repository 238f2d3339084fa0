/*
 * Login-exit attributes: messages kept for a session key after a forced logout, one per attribute
 * type, in the LOGIN_EXIT region of the distributed cache, for the given number of seconds.
 */
package kd.bos.login;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class CacheLoginData {

    private static final DistributeSessionlessCache CACHE =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("LOGIN_EXIT");

    public static void setAttribute(String type, String key, String value, int timeOut) {
        if (value == null) {
            return;
        }
        CACHE.put(key, Map.of(type, value), timeOut, TimeUnit.SECONDS);
    }
}
