// Stand-in for the platform: custom system parameters, set by the host per parameter group.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.CustomParam;

/**
 * 自定义参数：按参数组保存（组可为 null）。未设置的参数不存在。
 */
public class SystemParamServiceHelper {

    private static final Map<String, Map<String, String>> GROUPS = new ConcurrentHashMap<>();

    private SystemParamServiceHelper() {
    }

    /** 宿主设置参数；value 为 null 时删除。 */
    public static void setCustomParameter(String groupNumber, String key, String value) {
        Map<String, String> group = GROUPS.computeIfAbsent(String.valueOf(groupNumber), k -> new ConcurrentHashMap<>());
        if (value == null) {
            group.remove(key);
        } else {
            group.put(key, value);
        }
    }

    /**
     * 读取参数：指定了组时只读该组，否则读所有组；指定了查询键时只返回这些键，否则返回全部。
     */
    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        Map<String, String> result = new HashMap<>();
        String groupNumber = param.getGroupNumber();
        for (Map.Entry<String, Map<String, String>> group : GROUPS.entrySet()) {
            if (groupNumber == null || groupNumber.equals(group.getKey())) {
                result.putAll(group.getValue());
            }
        }
        Set<String> keys = param.getSearchKeySet();
        if (keys != null && !keys.isEmpty()) {
            result.keySet().retainAll(keys);
        }
        return result;
    }
}
