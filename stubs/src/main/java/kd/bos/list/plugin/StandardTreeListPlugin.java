// Stand-in for the platform: base of tree list plugins (tree model, node click, search over node texts).
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.ListView;

public abstract class StandardTreeListPlugin extends AbstractListPlugin {

    public ITreeModel getTreeModel() {
        return ((ListView) getView()).getTreeModel();
    }

    public ITreeListView getTreeListView() {
        return ((ListView) getView()).getTreeListView();
    }

    /** Builds the tree when the list opens. */
    public void initializeTree(EventObject e) {
    }

    /** A node's children are asked for; a plugin sets them on the event. */
    public void refreshNode(RefreshNodeEvent e) {
    }

    /** A node was clicked (it is already the current node; the list is read for it afterwards). */
    public void treeNodeClick(TreeNodeEvent e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    /**
     * Searches the node texts. A new text collects the matching node ids (kept in the page cache under
     * "&lt;pageId&gt;_matchNodes", the text under "&lt;pageId&gt;_oldSearchText") and goes to the first; the same
     * text again goes to the next match. The match becomes the current node and the list is read again.
     */
    public void search(SearchEnterEvent e) {
        String text = e.getText();
        IPageCache pageCache = getPageCache();
        String matchKey = getView().getPageId() + "_matchNodes";
        String textKey = getView().getPageId() + "_oldSearchText";
        String cached = pageCache.get(matchKey);
        List<String> matches;
        int index = 0;
        if (StringUtils.isBlank(text)) {
            return;
        }
        if (text.equals(pageCache.get(textKey)) && StringUtils.isNotBlank(cached)) {
            matches = SerializationUtils.fromJsonStringToList(cached, String.class);
            index = (matches.indexOf(String.valueOf(getTreeModel().getCurrentNodeId())) + 1) % matches.size();
        } else {
            List<String> found = new ArrayList<>();
            getTreeModel().getRoot().iterate(Integer.MAX_VALUE, node -> {
                if (node.getText() != null && node.getText().contains(text)) {
                    found.add(node.getId());
                }
            });
            matches = found;
        }
        pageCache.put(textKey, text);
        if (matches.isEmpty()) {
            pageCache.remove(matchKey);
            return;
        }
        pageCache.put(matchKey, SerializationUtils.toJsonString(matches));
        TreeNode node = getTreeModel().getRoot().getTreeNode(matches.get(index));
        getTreeModel().setCurrentNodeId(node.getId());
        getTreeListView().getTreeView().focusNode(node);
        getTreeListView().refresh();
    }
}
