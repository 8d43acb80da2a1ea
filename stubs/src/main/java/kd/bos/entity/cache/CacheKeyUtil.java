// Stand-in for the platform: cache key parts taken from the request context.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

    private CacheKeyUtil() {
    }

    /** 当前账套 id。 */
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
