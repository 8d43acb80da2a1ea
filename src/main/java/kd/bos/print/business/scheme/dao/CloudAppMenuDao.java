package kd.bos.print.business.scheme.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The clouds and their apps for the tree of the template management list.
 */
public class CloudAppMenuDao {

    private static final String APP_IDS = "appIds";
    private static final String APP_EXT_IDS = "appExtIds";

    private CloudAppMenuDao() {
    }

    /**
     * A root whose children are the clouds (by sequence), each with its apps as children (type
     * "app"); with onlyVisible, hidden apps are left out. An app that extends another (masterid
     * set) is not a node of its own. Puts in the page cache "appIds", the ids of all apps listed and
     * their extensions, and "appExtIds", app id to the ids of the apps extending it.
     */
    public static TreeNode getTreeIncludeAll(IPageCache pageCache, String type, boolean onlyVisible) {
        Map<Object, DynamicObject> clouds = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizcloud",
                "id,name,number,sequence", new QFilter[0], "sequence asc");
        Map<Object, DynamicObject> apps = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp",
                "id,name,number,type,bizcloud,sequence,visible,masterid", new QFilter[0], "sequence asc");
        Map<String, List<String>> appExtIds = new HashMap<>();
        for (DynamicObject app : apps.values()) {
            String masterId = app.getString("masterid");
            if (StringUtils.isNotBlank(masterId)) {
                appExtIds.computeIfAbsent(masterId, k -> new ArrayList<>()).add(app.getString("id"));
            }
        }
        Map<String, TreeNode> cloudNodes = new LinkedHashMap<>();
        for (DynamicObject cloud : clouds.values()) {
            TreeNode node = newNode("root", cloud.getString("id"), cloud.getString("name"));
            node.setChildren(new ArrayList<>());
            cloudNodes.put(cloud.getString("id"), node);
        }
        List<String> appIds = new ArrayList<>();
        for (DynamicObject app : apps.values()) {
            TreeNode cloudNode = cloudNodes.get(app.getString("bizcloud_id"));
            if (cloudNode == null || StringUtils.isNotBlank(app.getString("masterid"))
                    || onlyVisible && !app.getBoolean("visible")) {
                continue;
            }
            String appId = app.getString("id");
            TreeNode node = newNode(cloudNode.getId(), appId, app.getString("name"));
            node.setData(type);
            cloudNode.getChildren().add(node);
            appIds.add(appId);
            appIds.addAll(appExtIds.getOrDefault(appId, new ArrayList<>(0)));
        }
        pageCache.put(APP_IDS, SerializationUtils.toJsonString(appIds));
        pageCache.put(APP_EXT_IDS, SerializationUtils.toJsonString(appExtIds));
        TreeNode root = newNode("", "root", "root");
        root.setChildren(new ArrayList<>(cloudNodes.values()));
        return root;
    }

    private static TreeNode newNode(String parentId, String id, String text) {
        TreeNode node = new TreeNode();
        node.setParentid(parentId);
        node.setId(id);
        node.setText(text);
        return node;
    }
}
