/*
 * A login-module cache scoped to one region of the distributed cache: text values with a timeout
 * in seconds.
 */
package kd.bos.login.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class LoginCacheService {

    private final DistributeSessionlessCache cache;

    public LoginCacheService(String region) {
        this.cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("LOGIN_" + region);
    }

    public String get(String key) {
        return cache.get(key);
    }

    public void put(String key, String value, int timeoutSeconds) {
        cache.put(key, value, timeoutSeconds);
    }

    public void remove(String key) {
        cache.remove(key);
    }
}
