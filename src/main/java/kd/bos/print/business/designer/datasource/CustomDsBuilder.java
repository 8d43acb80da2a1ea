/*
 * Turns a user-defined data source description (a map with key, name, localized names and field
 * items) into the nested map form used for data source trees. build calls init to mark the type as
 * Custom, fills the header entries, then passes the field item list through the private
 * buildItems. That method resolves each field's display name and type and hands them to
 * createFieldNode. The public no-argument buildItems returns null, so items arrive only through
 * build.
 */
package kd.bos.print.business.designer.datasource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

public class CustomDsBuilder extends BaseDsBuilder {


    @Override
    public void init() {
        // build relies on this running first, because it reads the code and icon of dsType right
        // after calling init.
        dsType = DsType.Custom;
    }


    @Override
    public List buildItems() {
        return null;
    }

    private List buildItems(List<Map> items) {
        List nodes = new ArrayList(10);
        for (Map map : items) {
            String key = (String) map.get("fieldkey");
            Map<String, String> localName = (Map<String, String>) map.get("fieldmname");
            String name;
            if (localName != null) {
                // Name lookup order: the entry for the current request language, else the plain
                // fieldname; only if that is still null is the GLang entry used. Example: a
                // language absent from the map and no fieldname gives the GLang value.
                name = localName.getOrDefault(RequestContext.get().getLang().toString(), (String) map.get(
                        "fieldname"));
                if (name == null) {
                    name = localName.get("GLang");
                }
            } else {
                name = (String) map.get("fieldname");
            }
            String type = (String) map.get("fieldtype");
            if (StringUtils.isBlank(type)) {
                throw new KDBizException(ResManager.loadKDString("请选择字段类型。", "CustomDsPlugin_6",
                        "bos-print-business"));
            }
            // A null name becomes an empty string; valueOf throws IllegalArgumentException when
            // the type text is not exactly an enum constant name such as Text or Image.
            nodes.add(createFieldNode(key, name == null ? "" : name, FieldType.valueOf(
                    type)));
        }

        return nodes;
    }

    /**
     * 构建自定义数据源
     */
    public Map<String, Object> build(Map customItem) {
        init();
        Map<String, Object> ds = new HashMap<>(16);
        ds.put("Key", customItem.get("key"));
        ds.put("DsType", dsType.getCode());
        ds.put("Icon", dsType.getIcon());
        ds.put("IsDs", isDs);
        ds.put("IsDataGridDs", Boolean.TRUE);

        Map<String, String> localName = (Map<String, String>)customItem.get("mname");
        String name = "";
        if (localName != null) {
            name = localName.getOrDefault(RequestContext.get().getLang().toString(), (String) customItem.get(
                    "name"));
            if (name == null) {
                name = localName.get("GLang");
            }
        } else {
            name = (String) customItem.get("name");
        }
        // Unlike field names, a null data source name is stored unchanged.
        ds.put("Name", name);

        Map<String, Object> tag = new HashMap<String, Object>();
        tag.put("Name", ResManager.loadKDString("自定义", "PrintDataSourceUtil_2", "bos-print-business"));
        tag.put("Color", "#3DCCC0");
        ds.put("Tag", tag);
        ds.put("Items", buildItems((List<Map>) customItem.get("fielditems")));
        return ds;
    }

    /**
     * 创建字段节点
     */
    @Override
    protected Map<String, Object> createFieldNode(String key, String name, FieldType fieldType) {
        Map<String, Object> eleNode = new HashMap<>(7);
        eleNode.put("Key", key);
        eleNode.put("Type", fieldType.getType());
        eleNode.put("IsField", Boolean.TRUE);
        eleNode.put("Name", name);
        eleNode.put("Icon", fieldType.getIcon());
        eleNode.put("SortedAble", Boolean.TRUE);

        Map<String, Object> initAttr = new HashMap<>(1);
        // Attach fields keep their own Icon but get Text as TextFormat; every other type uses its
        // own code. Example: Attach gives Type Text and TextFormat Text, while Image gives Type
        // Image and TextFormat Image.
        initAttr.put("TextFormat",
                fieldType == FieldType.Attach ? FieldType.Text.getCode() : fieldType.getCode());
        eleNode.put("InitAttr", initAttr);
        return eleNode;
    }


}
