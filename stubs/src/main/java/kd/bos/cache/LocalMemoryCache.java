// Stand-in for the platform: an in-process key/value cache with entry lifetime and entry limit.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 进程内缓存。条目超过 timeout 秒后读不到；条目数超过 maxMemSize 时丢弃最久未用的条目。
 */
public class LocalMemoryCache {

    private final long timeoutMillis;
    private final int maxSize;
    private final Map<String, Object[]> entries;

    LocalMemoryCache(CacheConfigInfo config) {
        this.timeoutMillis = config.getTimeout() * 1000L;
        this.maxSize = config.getMaxMemSize();
        this.entries = new LinkedHashMap<String, Object[]>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
                return maxSize > 0 && size() > maxSize;
            }
        };
    }

    public synchronized Object get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (timeoutMillis > 0 && System.currentTimeMillis() - (Long) entry[1] > timeoutMillis) {
            entries.remove(key);
            return null;
        }
        return entry[0];
    }

    public synchronized void put(String key, Object value) {
        entries.put(key, new Object[]{value, System.currentTimeMillis()});
    }

    public synchronized void remove(String... keys) {
        for (String key : keys) {
            entries.remove(key);
        }
    }

    public synchronized void clear() {
        entries.clear();
    }
}
