// Stand-in for the platform: a node of a tree control (id, text, parent id, data, children).
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class TreeNode {

    private String id;

    private String text;

    private String parentid;

    private Object data;

    private boolean isOpened;

    private List<TreeNode> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    /** This node or the first node below it with the given id, else null. */
    public TreeNode getTreeNode(String nodeId) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (children != null) {
            for (TreeNode child : children) {
                TreeNode found = child == null ? null : child.getTreeNode(nodeId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Visits the nodes below this one down to maxLevel (1 = the children), parents before children. */
    public void iterate(int maxLevel, Consumer<TreeNode> consumer) {
        if (maxLevel < 1 || children == null) {
            return;
        }
        for (TreeNode child : new ArrayList<>(children)) {
            if (child != null) {
                consumer.accept(child);
                child.iterate(maxLevel - 1, consumer);
            }
        }
    }
}
