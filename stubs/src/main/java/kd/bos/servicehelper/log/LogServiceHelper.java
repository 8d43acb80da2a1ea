// Stand-in for the platform: the operation log of the apps, kept in memory and written to the console.
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LogServiceHelper {

    private static final Log log = LogFactory.getLog(LogServiceHelper.class);

    private static final List<Map<String, Object>> LOGS = Collections.synchronizedList(new ArrayList<>());

    private LogServiceHelper() {
    }

    /** 记一条操作日志（应用、表单、客户端、操作、描述），带当前用户和时间。 */
    public static void addLog(String bizAppNumber, String formId, String clientType, String opKey, String opName,
            String description) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("bizAppNumber", bizAppNumber);
        entry.put("formId", formId);
        entry.put("clientType", clientType);
        entry.put("opKey", opKey);
        entry.put("opName", opName);
        entry.put("description", description);
        entry.put("userId", RequestContext.get().getCurrUserId());
        entry.put("time", new java.util.Date());
        LOGS.add(entry);
        log.info(entry.toString());
    }

    /** 已记的日志，供宿主读取。 */
    public static List<Map<String, Object>> getLogs() {
        return new ArrayList<>(LOGS);
    }
}
