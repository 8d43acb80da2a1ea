// Stand-in for the platform: grants the current user access to print resources (images of a template).
package kd.bos.svc.util.print;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class PrintPermissionUtil {

    /** 用户 id → 可访问的资源 id。 */
    private static final Map<Long, Set<String>> GRANTED = new ConcurrentHashMap<>();

    private PrintPermissionUtil() {
    }

    /** 允许当前用户读取这些打印资源。 */
    public static void setMetaRcPermission(List<String> resIds) {
        if (resIds != null) {
            GRANTED.computeIfAbsent(RequestContext.get().getCurrUserId(), k -> ConcurrentHashMap.newKeySet()).addAll(resIds);
        }
    }
}
