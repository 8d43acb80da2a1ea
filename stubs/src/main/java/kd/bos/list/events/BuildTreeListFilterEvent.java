// Stand-in for the platform: the tree list is about to add the current node's filter; a plugin may cancel it.
package kd.bos.list.events;

import java.util.EventObject;

public class BuildTreeListFilterEvent extends EventObject {

    public BuildTreeListFilterEvent(Object source) {
        super(source);
    }

    public void setCancel(boolean cancel) {
    }
}
