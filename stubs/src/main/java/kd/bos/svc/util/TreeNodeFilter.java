// Stand-in for the platform: drops tree nodes of clouds and apps that are on the run-mode blacklist.
package kd.bos.svc.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;

/**
 * 云/应用树节点过滤：去掉空节点和运行模式黑名单中的云、应用，返回新的可修改列表。
 */
public class TreeNodeFilter {

    public List<TreeNode> filterCloudTreeNode(List<TreeNode> clouds) {
        List<TreeNode> result = new ArrayList<>();
        if (clouds != null) {
            for (TreeNode cloud : clouds) {
                if (cloud != null && !RunModeServiceHelper.isBlackCloud(cloud.getId())) {
                    result.add(cloud);
                }
            }
        }
        return result;
    }

    public List<TreeNode> filterAppTreeNode(List<TreeNode> apps) {
        List<TreeNode> result = new ArrayList<>();
        if (apps != null) {
            for (TreeNode app : apps) {
                if (app != null && !RunModeServiceHelper.isBlackApp(app.getId())) {
                    result.add(app);
                }
            }
        }
        return result;
    }
}
