// Stand-in for the platform: the workflow service over process definitions and approval record fields the host sets (none by default).
package kd.bos.workflow.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalWorkflowService implements IWorkflowService {

    /** 实体编码 → 可打印的审批节点。 */
    private static final Map<String, List<Map<String, Object>>> PROC_DEFS = new ConcurrentHashMap<>();
    private static volatile Map<String, String> approvalRecordMeta = new LinkedHashMap<>();

    /** 宿主为实体登记一个流程定义（可不带审批节点）。 */
    public static void addProcDef(String entityNumber) {
        PROC_DEFS.computeIfAbsent(entityNumber, k -> new ArrayList<>());
    }

    /** 宿主为实体的流程登记一个可打印的审批节点。 */
    public static void addActivity(String entityNumber, String bizIdentifyKey, String activityName, Map<String, Object> printMeta) {
        Map<String, Object> activity = new LinkedHashMap<>();
        activity.put("bizIdentifyKey", bizIdentifyKey);
        activity.put("activityName", activityName);
        activity.put("printMeta", new LinkedHashMap<>(printMeta));
        PROC_DEFS.computeIfAbsent(entityNumber, k -> new ArrayList<>()).add(activity);
    }

    /** 宿主设置审批记录的字段。 */
    public static void setApprovalRecordMeta(Map<String, String> fields) {
        approvalRecordMeta = new LinkedHashMap<>(fields);
    }

    @Override
    public Boolean existProcDefByEntityNumber(String entityNumber) {
        return PROC_DEFS.containsKey(entityNumber);
    }

    @Override
    public Map<String, String> getApprovalRecordMeta() {
        return new LinkedHashMap<>(approvalRecordMeta);
    }

    @Override
    public Collection<Map<String, Object>> getPrintMetaEntityNumber(String entityNumber) {
        return new ArrayList<>(PROC_DEFS.getOrDefault(entityNumber, new ArrayList<>()));
    }
}
