// Stand-in for the platform: permission checks; everything is granted unless the host denied it.
package kd.bos.servicehelper.permission;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 权限校验：返回 1 表示有权限，0 表示无权限。宿主可拒绝某用户在某组织（或所有组织）上某表单的某权限项。
 */
public class PermissionServiceHelper {

    private static final Set<String> DENIED = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> ITEM_NAMES = new ConcurrentHashMap<>();

    private PermissionServiceHelper() {
    }

    /** 宿主拒绝权限；orgId 为 null 时对所有组织拒绝。 */
    public static void denyPermission(long userId, Long orgId, String entityNumber, String permItemId) {
        DENIED.add(key(userId, orgId, entityNumber, permItemId));
    }

    /** 宿主撤销所有拒绝。 */
    public static void clearDenied() {
        DENIED.clear();
    }

    /** 宿主设置权限项名称。 */
    public static void setPermItemName(String permItemId, String name) {
        ITEM_NAMES.put(permItemId, name);
    }

    /**
     * Every check returns 1 unless the host has called denyPermission for that user, entity and
     * permission item, either for this organization or for all organizations. The platform instead
     * answers from the permissions actually granted to the user.
     */
    public static int checkFunctionPermission(long userId, long orgId, String entityNumber, String permItemId) {
        return isDenied(userId, orgId, entityNumber, permItemId) ? 0 : 1;
    }

    /** orgViewType（如 "15"）和 appId 不影响结果。 */
    public static int checkPermission(Long userId, Long orgId, String orgViewType, String appId, String entityNumber,
            String permItemId) {
        return isDenied(userId, orgId, entityNumber, permItemId) ? 0 : 1;
    }

    /** 权限项名称；宿主未设置时为权限项 id。 */
    public static String getPermItemNameById(String permItemId) {
        return ITEM_NAMES.getOrDefault(permItemId, permItemId);
    }

    private static boolean isDenied(long userId, long orgId, String entityNumber, String permItemId) {
        return DENIED.contains(key(userId, null, entityNumber, permItemId))
                || DENIED.contains(key(userId, orgId, entityNumber, permItemId));
    }

    private static String key(long userId, Long orgId, String entityNumber, String permItemId) {
        return userId + "|" + orgId + "|" + entityNumber + "|" + permItemId;
    }
}
