// Stand-in for the platform: the tree part of a tree list.
package kd.bos.list;

public interface ITreeListView {

    /** Reloads the list for the current tree node. */
    void refresh();

    TreeView getTreeView();
}
