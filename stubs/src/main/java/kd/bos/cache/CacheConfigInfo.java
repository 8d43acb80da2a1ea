// Stand-in for the platform: settings of a local memory cache (entry lifetime, entry limit).
package kd.bos.cache;

/**
 * 本地缓存配置：timeout 为条目存活秒数（0 表示不过期），maxMemSize 为最多条目数（0 表示不限）。
 */
public class CacheConfigInfo {

    private int timeout;
    private int maxMemSize;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxMemSize() {
        return maxMemSize;
    }

    public void setMaxMemSize(int maxMemSize) {
        this.maxMemSize = maxMemSize;
    }
}
