// Stand-in for the platform: the workflow service (process definitions and their print fields).
package kd.bos.workflow.api;

import java.util.Collection;
import java.util.Map;

public interface IWorkflowService {

    /** 该实体是否有流程定义。 */
    Boolean existProcDefByEntityNumber(String entityNumber);

    /** 审批记录的字段：字段标识 → 名称。 */
    Map<String, String> getApprovalRecordMeta();

    /** 该实体流程中可打印的审批节点：每项含 bizIdentifyKey、activityName、printMeta（字段标识 → 名称）。 */
    Collection<Map<String, Object>> getPrintMetaEntityNumber(String entityNumber);
}
