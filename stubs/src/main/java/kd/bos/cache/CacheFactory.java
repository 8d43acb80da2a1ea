// Stand-in for the platform: hands out the process-wide local caches and the temp file cache.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * 缓存工厂。同一 region + type 总是得到同一个本地缓存，首次创建时采用传入的配置。
 */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, LocalMemoryCache> localCaches = new HashMap<>();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public synchronized LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return localCaches.computeIfAbsent(region + "/" + type, key -> new LocalMemoryCache(config));
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
