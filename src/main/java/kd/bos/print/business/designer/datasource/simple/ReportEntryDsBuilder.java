/*
 * Builds the report-list node of a report print data source from the list controls of the report
 * form. ReportDsBuilder creates it with those controls, then sets filterFields, entityItemMap and
 * the entity type before calling build(). build() takes the inherited node and marks it as a grid
 * data source. When an entity type and controls exist, it walks the controls in form order: field
 * groups become nested container nodes, and list fields become property nodes, with range fields
 * expanded into their start and end properties. handChildNodes then limits how deep the resulting
 * tree goes.
 */
package kd.bos.print.business.designer.datasource.simple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.business.designer.datasource.DsType;

public class ReportEntryDsBuilder extends SimpleDsBuilder {

    private List<ControlAp<?>> entryAps;

    /**
     * Maps range-field keys to their definitions, so that a list column whose key is not itself a
     * property can be resolved to its start and end date properties.
     */
    private Map<String, EntityItem> entityItemMap;

    public Map<String, EntityItem> getEntityItemMap() {
        // When the map was never set, a fresh empty map is returned and not stored.
        if (entityItemMap == null) {
            return new HashMap<>();
        }
        return entityItemMap;
    }

    public void setEntityItemMap(Map<String, EntityItem> entityItemMap) {
        this.entityItemMap = entityItemMap;
    }

    ReportEntryDsBuilder(List<ControlAp<?>> entryAps) {
        this.entryAps = entryAps;
    }

    @Override
    public void init() {
        super.init();
        dsType = DsType.Entry;
    }

    @Override
    public Map<String, Object> build() {
        Map<String, Object> entryNode = super.build();
        // Both branches set IsDataGridDs; a DsType other than Entry also gets IsSubDataGridDs.
        if (dsType == DsType.Entry){
            entryNode.put("IsDataGridDs", Boolean.TRUE);
        } else {
            entryNode.put("IsDataGridDs", Boolean.TRUE);
            entryNode.put("IsSubDataGridDs", Boolean.TRUE);
        }
        // Without an entity type or list controls, the node is returned as super.build() produced
        // it.
        if (entityType == null || CollectionUtils.isEmpty(entryAps)) {
            return entryNode;
        }
        SimpleDsBuilder.DsBuildInfo buildInfo = new SimpleDsBuilder.DsBuildInfo();
        buildInfo.setDataEntityType(entityType);
        buildInfo.setViewPrefix("");
        buildInfo.setEnableFilter(true);
        buildInfo.setParentKey(entityType.getName());
        List allItems = buildReportItems(buildInfo);
        if (!CollectionUtils.isEmpty(allItems)) {
            entryNode.put("Items", allItems);
        }
        return entryNode;
    }

    private List<Object> buildReportItems(SimpleDsBuilder.DsBuildInfo buildInfo) {
        IDataEntityType dataEntityType = buildInfo.getDataEntityType();
        List<IDataEntityProperty> iDataEntityProperties = filterProperty(dataEntityType,buildInfo.isEnableFilter());
        // Only properties that pass filterProperty are indexed by name, so only those can become
        // nodes. Collectors.toMap throws if two properties share a name.
        Map<String,IDataEntityProperty> allPropMap=  iDataEntityProperties.stream().collect(Collectors.toMap(item->item.getName(),item->item));
        List<Object> nodes = new ArrayList<>();
        String parentKey = buildInfo.getParentKey();
        String viewPrefix = buildInfo.getViewPrefix();
        buildItems(buildInfo, nodes, allPropMap, entryAps, parentKey, viewPrefix);
        handChildNodes(nodes, 1);
        return nodes;
    }

    /**
     * Recursive walk over the controls. A group recurses into its own items with its own child
     * list and a view prefix extended by its name, so prefix 'A' and group 'B' give 'A.B'. An
     * unnamed group falls back to its key. Controls that are neither groups nor entry fields are
     * ignored.
     */
    private void buildItems(SimpleDsBuilder.DsBuildInfo buildInfo, List<Object> nodes, Map<String,IDataEntityProperty> allPropMap,List<ControlAp<?>> entryAps, String parentKey, String viewPrefix) {
        IDataEntityType dataEntityType = buildInfo.getDataEntityType();
        for (ControlAp<?> controlAp : entryAps) {
            if(controlAp instanceof EntryFieldGroupAp){
                EntryFieldGroupAp entryFieldGroupAp = (EntryFieldGroupAp)controlAp;
                List<ControlAp<?>> items = entryFieldGroupAp.getItems();
                String containName = entryFieldGroupAp.getName() != null ? entryFieldGroupAp.getName().getLocaleValue() : entryFieldGroupAp.getKey();
                String prefixName;
                if(StringUtils.isBlank(viewPrefix)) {
                    prefixName = containName;
                } else {
                    prefixName = viewPrefix + "." + containName;
                }
                String containKey = entryFieldGroupAp.getKey();
                List<Object> childNodes = new ArrayList<>(items.size());
                Map<String, Object> containNode = createContainNode(containKey, containName, childNodes);
                containNode.put("Type", "ReportEntryGroup");
                buildItems(buildInfo, childNodes, allPropMap,items,parentKey,prefixName);
                nodes.add(containNode);
            } else if (controlAp instanceof EntryFieldAp){
                IDataEntityProperty property = allPropMap.get(controlAp.getKey());
                // A list column with no matching property is resolved through entityItemMap. Only
                // time and date ranges are handled: each adds a node for its start property, then
                // one for its end property, when present. Anything else is skipped.
                if (property == null) {
                    EntityItem entityItem = getEntityItemMap().get(controlAp.getKey());
                    if (entityItem == null) {
                        continue;
                    }
                    String startKey;
                    String endKey;
                    if (entityItem instanceof TimeRangeField) {
                        TimeRangeField rangeField = (TimeRangeField) entityItem;
                        startKey = rangeField.getStartDateFieldKey();
                        endKey = rangeField.getEndDateFieldKey();
                    } else if (entityItem instanceof DateRangeField) {
                        DateRangeField rangeField = (DateRangeField) entityItem;
                        startKey = rangeField.getStartDateFieldKey();
                        endKey = rangeField.getEndDateFieldKey();
                    } else {
                        continue;
                    }
                    property = allPropMap.get(startKey);
                    if (property != null) {
                        builItemsFromProp(buildInfo,dataEntityType,nodes,property,parentKey,viewPrefix);
                    }
                    property = allPropMap.get(endKey);
                    if (property != null) {
                        builItemsFromProp(buildInfo,dataEntityType,nodes,property,parentKey,viewPrefix);
                    }
                } else {
                    builItemsFromProp(buildInfo,dataEntityType,nodes,property,parentKey,viewPrefix);
                }
            }
        }
    }

    /**
     * 处理报表中的容器展示问题，只支持到三层，超出范围要把内部的Items列表铺平到其外部容器内
     *
     * @param childNodes List<Map<String, Object>>
     * @param level 层级
     */
    private void handChildNodes(List<Object> childNodes, int level) {
        for (int i = 0; i < childNodes.size(); i++) {
            Object node = childNodes.get(i);
            if (!(node instanceof Map)) {
                continue;
            }
            Map<String, Object> nodeMap = (Map<String, Object>) node;
            if (level == 1 && !"ReportEntryGroup".equals(nodeMap.get("Type"))) {
                // 第一层只处理字段分组
                continue;
            }
            Object items = nodeMap.get("Items");
            if (!(items instanceof List)) {
                continue;
            }
            // At level three, a node with Items is replaced in place by its flattened leaves.
            // Adding the count minus one to i moves the loop past them: two leaves at index 4
            // occupy 4 and 5, and the next pass reads 6. An empty result moves i back one, so the
            // element that slid into index 4 is still visited.
            if (level >= 3) {
                List<Map<String, Object>> flatMapList = flatMap2List(nodeMap);
                childNodes.remove(i);
                childNodes.addAll(i, flatMapList);
                i += flatMapList.size() - 1;
                continue;
            }
            handChildNodes((List<Object>) items, level + 1);
        }
    }

    /**
     * Returns only the leaf nodes under nodeMap, depth first, and modifies the child maps in
     * place. When nodeMap is not a field group, each child's Key is prefixed with nodeMap's Key
     * and a dot before recursing, so the prefixes add up: 'a' over 'b' over 'c' yields 'a.b.c'.
     */
    private List<Map<String, Object>> flatMap2List(Map<String, Object> nodeMap) {
        List<Map<String, Object>> itemList = (List<Map<String, Object>>) nodeMap.get("Items");
        List<Map<String, Object>> resultList = new ArrayList<>(itemList.size());
        for (Map<String, Object> node : itemList) {
            Object items = node.get("Items");
            if (!"ReportEntryGroup".equals(nodeMap.get("Type"))) {
                node.put("Key", nodeMap.get("Key") + "." + node.get("Key"));
            }
            if (items instanceof List) {
                List<Map<String, Object>> childNodes = flatMap2List(node);
                resultList.addAll(childNodes);
            } else {
                resultList.add(node);
            }
        }
        return resultList;
    }
}
