// Stand-in for the platform: the data of a tree (its root and current node).
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    TreeNode getRoot();

    void setRoot(TreeNode root);

    void setNodeClickExpand(boolean nodeClickExpand);

    void refreshNode(Object nodeId);

    void addNodes(String parentId, List<TreeNode> nodes);
}
