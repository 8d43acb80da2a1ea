// Stand-in for the platform: per-user settings (key -> text), kept in memory.
package kd.bos.servicehelper.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserConfigServiceHelper {

    private static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();

    private UserConfigServiceHelper() {
    }

    /** 用户的设置，未设置时为 null。 */
    public static String getSetting(long userId, String key) {
        return SETTINGS.get(userId + "|" + key);
    }

    /** 保存用户的设置；value 为 null 时删除。 */
    public static void setSetting(long userId, String key, String value) {
        if (value == null) {
            SETTINGS.remove(userId + "|" + key);
        } else {
            SETTINGS.put(userId + "|" + key, value);
        }
    }
}
