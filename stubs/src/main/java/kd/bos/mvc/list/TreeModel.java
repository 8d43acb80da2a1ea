// Stand-in for the platform: the tree of a tree list (root, current node, lazily loaded children).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;

public class TreeModel implements ITreeModel {

    private final ListView view;

    private TreeNode root;

    private Object currentNodeId;

    private boolean nodeClickExpand = true;

    public TreeModel(ListView view) {
        this.view = view;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    public boolean isNodeClickExpand() {
        return nodeClickExpand;
    }

    @Override
    public void setNodeClickExpand(boolean nodeClickExpand) {
        this.nodeClickExpand = nodeClickExpand;
    }

    /** Asks the plugins for the node's children (refreshNode) and puts the ones given in place of the old. */
    @Override
    public void refreshNode(Object nodeId) {
        TreeNode node = root == null ? null : root.getTreeNode(String.valueOf(nodeId));
        RefreshNodeEvent e = new RefreshNodeEvent(view, nodeId);
        for (StandardTreeListPlugin plugin : view.getPlugins(StandardTreeListPlugin.class)) {
            plugin.refreshNode(e);
        }
        if (node != null && e.getChildNodes() != null) {
            node.setChildren(new ArrayList<>(e.getChildNodes()));
        }
    }

    /** Appends nodes to the children of a node of the tree. */
    @Override
    public void addNodes(String parentId, List<TreeNode> nodes) {
        TreeNode parent = root == null ? null : root.getTreeNode(parentId);
        if (parent == null || nodes == null) {
            return;
        }
        if (parent.getChildren() == null) {
            parent.setChildren(new ArrayList<>());
        }
        parent.getChildren().addAll(nodes);
    }
}
