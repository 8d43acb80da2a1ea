package kd.bos.print.business.designer.datasource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the designer data-source builders. build() gives one data-source node; its "Items" are
 * the field and container nodes of buildItems().
 */
public abstract class BaseDsBuilder {

    protected String key;

    protected String name;

    protected DsType dsType;

    protected boolean isDs = true;

    protected String entityId;

    protected String entityNum;

    /**
     * Sets key, name and dsType.
     */
    public abstract void init();

    public abstract List buildItems();

    /**
     * init runs first, so buildItems can use what it set. The map is mutable and "Items" is the
     * very list buildItems returned.
     */
    public Map<String, Object> build() {
        init();
        Map<String, Object> ds = new HashMap<>(8);
        ds.put("Key", key);
        ds.put("Name", name);
        ds.put("DsType", dsType.getCode());
        ds.put("Icon", dsType.getIcon());
        ds.put("IsDs", isDs);
        ds.put("Items", buildItems());
        return ds;
    }

    public BaseDsBuilder setEntityId(String entityId) {
        this.entityId = entityId;
        return this;
    }

    public BaseDsBuilder setEntityNum(String entityNum) {
        this.entityNum = entityNum;
        return this;
    }

    /**
     * 创建字段节点
     */
    protected Map<String, Object> createFieldNode(String key, String name, FieldType fieldType) {
        Map<String, Object> eleNode = new HashMap<>(8);
        eleNode.put("Key", key);
        eleNode.put("Name", name);
        eleNode.put("Type", fieldType.getType());
        eleNode.put("Icon", fieldType.getIcon());
        eleNode.put("IsField", Boolean.TRUE);
        Map<String, Object> initAttr = new HashMap<>(1);
        initAttr.put("TextFormat", fieldType.getCode());
        eleNode.put("InitAttr", initAttr);
        return eleNode;
    }

    /**
     * Like the three-argument form; fullName is the qualified caption shown for the field, e.g.
     * "activity.opinion", kept under "ViewName".
     */
    protected Map<String, Object> createFieldNode(String key, String name, String fullName, FieldType fieldType) {
        Map<String, Object> eleNode = createFieldNode(key, name, fieldType);
        eleNode.put("ViewName", fullName);
        return eleNode;
    }

    /**
     * 创建容器节点; the node keeps the given list, so items added later show in it.
     */
    protected Map<String, Object> createContainNode(String key, String name, List items) {
        Map<String, Object> node = new HashMap<>(4);
        node.put("Key", key);
        node.put("Name", name);
        node.put("Items", items);
        return node;
    }
}
