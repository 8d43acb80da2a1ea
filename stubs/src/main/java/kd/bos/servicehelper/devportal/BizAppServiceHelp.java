// Stand-in for the platform: the dev-portal tree of clouds and their apps, read from bos_devportal_bizcloud / bos_devportal_bizapp rows.
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    /**
     * 子系统树：根节点下为云（按序号），level 为 "app" 时云下为其应用（按序号）。
     *
     * @param cloudIds 云 id，null 为全部
     * @param appIds 应用 id，null 为全部
     * @param industry 行业，null 为不限
     * @param level "cloud" 或 "app"
     * @param onlyVisible 只要可见的应用
     * @param withExtendApps 是否包含扩展应用（masterid 非空）
     * @param withEmptyCloud 是否保留没有应用的云
     */
    public static Object getSubsysTree(String[] cloudIds, String[] appIds, String industry, String level,
            boolean onlyVisible, boolean withExtendApps, boolean withEmptyCloud) {
        TreeNode root = new TreeNode();
        root.setId("root");
        root.setChildren(new ArrayList<>());
        QFilter[] cloudFilters = cloudIds == null ? new QFilter[0] : new QFilter[]{new QFilter("id", "in", Arrays.asList(cloudIds))};
        for (DynamicObject cloud : BusinessDataServiceHelper.loadFromCache("bos_devportal_bizcloud", "id,name,sequence", cloudFilters, "sequence asc").values()) {
            TreeNode cloudNode = node(cloud, root.getId());
            if ("app".equals(level)) {
                List<QFilter> filters = new ArrayList<>();
                filters.add(new QFilter("bizcloud", "=", cloudNode.getId()));
                if (appIds != null) {
                    filters.add(new QFilter("id", "in", Arrays.asList(appIds)));
                }
                if (industry != null) {
                    filters.add(new QFilter("industry", "=", industry));
                }
                for (DynamicObject app : BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id,name,sequence,visible,masterid",
                        filters.toArray(new QFilter[0]), "sequence asc").values()) {
                    String masterId = app.getString("masterid");
                    if ((!onlyVisible || app.getBoolean("visible")) && (withExtendApps || masterId == null || masterId.trim().isEmpty())) {
                        cloudNode.getChildren().add(node(app, cloudNode.getId()));
                    }
                }
                if (!withEmptyCloud && cloudNode.getChildren().isEmpty()) {
                    continue;
                }
            }
            root.getChildren().add(cloudNode);
        }
        return root;
    }

    private static TreeNode node(DynamicObject row, String parentId) {
        TreeNode node = new TreeNode();
        node.setId(row.getString("id"));
        node.setText(row.getString("name"));
        node.setParentid(parentId);
        node.setChildren(new ArrayList<>());
        return node;
    }
}
