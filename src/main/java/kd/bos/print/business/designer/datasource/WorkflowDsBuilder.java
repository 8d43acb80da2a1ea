/*
 * Builds the workflow branch of the print designer's data-source tree for one entity, reading
 * metadata from the workflow service obtained through ServiceFactory. init() sets the key, display
 * name and DsType. buildItems() then asks buildActivityNodes for one container per approval
 * activity and buildApproveLineNodes for the approval-record fields. Each non-empty list is
 * wrapped in its own data-source group. existWorkflow lets a caller check first whether the entity
 * has a process definition.
 */
package kd.bos.print.business.designer.datasource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.workflow.api.IWorkflowService;

public class WorkflowDsBuilder extends BaseDsBuilder {
    private static Log log = LogFactory.getLog(WorkflowDsBuilder.class);

    /**
     * Field key that becomes an image field instead of text in both approval lists; the match uses
     * equals, so case must be exact.
     */
    private static String SIGN = "signature";

    @Override
    public void init() {
        key = "workflow";
        name = ResManager.loadKDString("工作流", "WorkflowDsBuilder_0", "bos-print-business");
        dsType = DsType.Workflow;
    }

    /**
     * Static, so it can be called without a builder instance; the result is logged at debug level
     * before it is returned.
     */
    public static boolean existWorkflow(String entityNumber) {
        Boolean exist = getWFService().existProcDefByEntityNumber(entityNumber);
        log.debug("工作流数据源构造：entityNumber=%s，exist=%s", entityNumber, exist);
        return exist;
    }

    /**
     * A group is added only when its list is non-empty, so the result holds zero, one or two
     * nodes, with the activity group first. Only the approval-line group is flagged IsDataGridDs,
     * which marks it as a row-based source.
     */
    @Override
    public List buildItems() {
        List<Object> workflowNodes = new ArrayList<>();

        List<Object> activityNodes = buildActivityNodes(entityNum);
        if(!activityNodes.isEmpty()){
            Map<String, Object> activityNode = new HashMap<>();
            activityNode.put("Key", "activity");
            activityNode.put("Name", ResManager.loadKDString("审批节点", "WorkflowDsBuilder_2", "bos-print-business"));
            activityNode.put("DsType", DsType.Approveactivity.getCode());
            activityNode.put("IsDs", true);
            activityNode.put("Items", activityNodes);
            workflowNodes.add(activityNode);
        }


        List<Object> eleNodes = buildApproveLineNodes();

        if(!eleNodes.isEmpty()){
            Map<String, Object> aplNode = new HashMap<>();
            aplNode.put("Key", "approveline");
            aplNode.put("Name", ResManager.loadKDString("审批线路", "WorkflowDsBuilder_1", "bos-print-business"));
            aplNode.put("DsType", DsType.Approveline.getCode());
            aplNode.put("IsDs", Boolean.TRUE);
            aplNode.put("IsDataGridDs", Boolean.TRUE);
            aplNode.put("Items", eleNodes);
            workflowNodes.add(aplNode);
        }


        return workflowNodes;
    }

    /**
     * Turns every entry of the approval-record metadata map into a field node, keeping the map's
     * iteration order. The map's key is used as the field key and its value as the name.
     */
    private List<Object> buildApproveLineNodes() {
        List<Object> eleNodes = new ArrayList<>(10);
        IWorkflowService workflowService = getWFService();
        Map<String, String> approvalRecord = workflowService.getApprovalRecordMeta();
        for (Map.Entry<String, String> entry : approvalRecord.entrySet()) {
            String fieldKey = entry.getKey();
            if (SIGN.equals(fieldKey)) {
                Map<String, Object> fieldNode = createFieldNode(entry.getKey(), entry.getValue(), FieldType.Image);
                // Takes the InitAttr map if createFieldNode already made one, or a new map
                // otherwise, so TextFormat can be added and the map stored back in either case.
                Map<String, Object> initAttr = (Map<String, Object>) fieldNode.getOrDefault("InitAttr", new HashMap<>(1));
                initAttr.put("TextFormat", FieldType.Text.getCode());
                fieldNode.put("InitAttr", initAttr);
                eleNodes.add(fieldNode);
            } else {
                eleNodes.add(createFieldNode(entry.getKey(), entry.getValue(), FieldType.Text));
            }

        }
        return eleNodes;
    }

    /**
     * Builds one container node per activity returned for the entity, keyed by bizIdentifyKey and
     * named by activityName. Its children come from that activity's printMeta map. Each child also
     * gets the activity name joined by a dot to the field's value, so activity 'Manager' with
     * value 'Opinion' gives 'Manager.Opinion'.
     */
    private List<Object> buildActivityNodes(String entityNumber) {
        IWorkflowService workflowService = getWFService();
        Collection<Map<String,Object>> activities = workflowService.getPrintMetaEntityNumber(entityNumber);
        log.debug("打印审批节点："+SerializationUtils.toJsonString(activities));
        List<Object> activityNodes = new ArrayList<>(10);
        for(Iterator<Map<String,Object>> it=activities.iterator();it.hasNext();){
            Map<String,Object> active = it.next();
            Object bizIdentifyKey = active.get("bizIdentifyKey");
            Object activityName = active.get("activityName");
            Map<String,Object> printMeta = (Map<String,Object>)active.get("printMeta");
            List<Object> detailNodes = new ArrayList<>(10);

            for (Map.Entry<String, Object> entry : printMeta.entrySet()) {
                String fieldKey = entry.getKey();
                    if (SIGN.equals(fieldKey)) {
                        // The signature field is handled as in the approval line: an image node
                        // whose InitAttr carries the Text format code.
                        Map<String, Object> fieldNode = createFieldNode(fieldKey, entry.getValue() + "", activityName + "." + entry.getValue(), FieldType.Image);
                        Map<String, Object> initAttr = (Map<String, Object>) fieldNode.getOrDefault("InitAttr", new HashMap<>(1));
                        initAttr.put("TextFormat", FieldType.Text.getCode());
                        fieldNode.put("InitAttr", initAttr);
                        detailNodes.add(fieldNode);
                    } else {
                        detailNodes.add(createFieldNode(fieldKey, entry.getValue() + "", activityName + "." + entry.getValue(), FieldType.Text));
                }
            }

            activityNodes.add(createContainNode(bizIdentifyKey.toString(),activityName.toString(),detailNodes));
        }
        return activityNodes;
    }


    /**
     * The service is looked up on each call and not cached in a field.
     */
    private static IWorkflowService getWFService() {
        return ServiceFactory.getService(IWorkflowService.class);
    }
}
