package kd.bos.svc.acl;

import kd.bos.cache.CacheFactory;

/**
 * Hands the service-common classes the platform services they share.
 */
public class AclAdapter {

    /**
     * The common cache factory, whose distributed regions the print classes share.
     */
    public static CacheFactory getCacheService() {
        return CacheFactory.getCommonCacheFactory();
    }
}
