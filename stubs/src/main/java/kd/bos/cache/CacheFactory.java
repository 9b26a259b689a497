// Stand-in of the platform: hands out caches.
package kd.bos.cache;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /**
     * The region is ignored and each call gives a new, memberless cache, unlike the platform,
     * where one region's cache is shared.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return new DistributeSessionlessCache();
    }
}
