// Stand-in for the platform: the tree control of a tree list; keeps the expanded and focused nodes.
package kd.bos.list;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;

public class TreeView {

    private final ITreeModel treeModel;

    private final Set<String> expandedNodeIds = new LinkedHashSet<>();

    private String focusNodeId;

    public TreeView(ITreeModel treeModel) {
        this.treeModel = treeModel;
    }

    /** Expands a node of the tree; an id not in the tree changes nothing. */
    public void expand(String nodeId) {
        TreeNode root = treeModel.getRoot();
        if (root != null && root.getTreeNode(nodeId) != null) {
            expandedNodeIds.add(nodeId);
        }
    }

    public void focusNode(TreeNode node) {
        focusNodeId = node == null ? null : node.getId();
    }

    public Set<String> getExpandedNodeIds() {
        return expandedNodeIds;
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }
}
